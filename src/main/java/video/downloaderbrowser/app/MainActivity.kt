/*
 * Hosts two tab fragments in one container and switches them with hide and show, so a hidden tab
 * keeps its state. onCreate wires the tab bar, the circle menu, a connectivity receiver and the
 * permission request, and onDestroy releases them. Request callbacks are built with this activity
 * and can ask isActivityClosed before using it.
 */
package video.downloaderbrowser.app

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.launch
import me.vd.lib.site.center.SiteCenterManager
import video.downloaderbrowser.app.base.BaseActivity
import video.downloaderbrowser.app.broadcast.NetwordBroadcast
import video.downloaderbrowser.app.businessmodule.ipregion.IpRegionLoader
import video.downloaderbrowser.app.file.CustomFileListFragment
import video.downloaderbrowser.app.home.HomeFragment
import video.downloaderbrowser.app.language.LanguageManager
import video.downloaderbrowser.app.launcher.AdLauncher
import video.downloaderbrowser.app.network.RetrofitClient
import video.downloaderbrowser.app.update.UpdateDialogHelper
import video.downloaderbrowser.app.update.VersionChecker
import video.downloaderbrowser.app.util.AppUtils
import video.downloaderbrowser.app.util.ClipboardHelper
import video.downloaderbrowser.app.widget.HomeTabLayout
import video.downloaderbrowser.app.widget.dialog.CommonTipDialog

/**
 * The main screen: the home tab (0) and the files tab (1) above the bottom tab bar, with the circle
 * menu button in its middle. On each resume it fetches the text config and the region, checks the
 * version and offers to open a link newly copied to the clipboard.
 */
class MainActivity : BaseActivity() {

    /**
     * Public, with one instance per activity, built with a reference to this activity.
     */
    val versionDialogCallback: UpdateDialogHelper.Callback = VersionDialogCallback(this)
    private val appUtils = AppUtils()
    private val networkReceiver = NetwordBroadcast()
    /**
     * Slot i holds the fragment of tab i; it stays null until that fragment is created or found
     * again by its "tab$i" tag.
     */
    private val fragments = arrayOfNulls<Fragment>(2)
    private var currentTab = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<HomeTabLayout>(R.id.homeTabLayout).apply {
            tabChangeListener = HomeTabSelectListener(this@MainActivity)
            selectTab(0)
        }
        findViewById<View>(R.id.circleMenu).setOnClickListener(HomeMenuClickListener(this))
        // Unregistered in onDestroy; the two calls must stay paired, because unregistering a
        // receiver that was never registered throws.
        registerReceiver(networkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        if (!AppUtils.checkPermissions(this)) {
            appUtils.requestPermissions(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // A new coroutine starts on every resume, so checkOnResume runs each time the screen comes
        // back.
        launch { checkOnResume() }
    }

    override fun onDestroy() {
        unregisterReceiver(networkReceiver)
        appUtils.dismissDialogs()
        super.onDestroy()
    }

    /** Shows the fragment of the tab (0 = home, 1 = files), creating it on first use. */
    fun onTabSelected(index: Int) {
        // Indices other than 0 and 1 are ignored and leave currentTab unchanged.
        if (index !in fragments.indices) return
        currentTab = index
        // After a recreation the fragment manager restores the tab fragments, but this array
        // starts empty; finding them by tag stops a second copy from being added over the restored
        // one.
        fragments.indices.forEach { i -> if (fragments[i] == null) fragments[i] = supportFragmentManager.findFragmentByTag("tab$i") }
        val transaction = supportFragmentManager.beginTransaction()
        // Other tabs are hidden, not removed, so they keep their state.
        fragments.forEachIndexed { i, fragment ->
            if (i != index && fragment != null) transaction.hide(fragment)
        }
        val shown = fragments[index]
        if (shown == null) {
            // The tag is what the lookup above finds after a recreation.
            val created = if (index == 0) HomeFragment() else CustomFileListFragment()
            fragments[index] = created
            transaction.add(R.id.vgContainer, created, "tab$index")
        } else {
            transaction.show(shown)
        }
        // Unlike commit, this does not throw after onSaveInstanceState, for example on a tab tap
        // while the screen is stopping; the switch may then be lost on restore.
        transaction.commitAllowingStateLoss()
    }

    fun currentPageName(): String = if (currentTab == 0) "home" else "file"

    /**
     * Lets callbacks that arrive late skip their work on a screen that is finishing or gone.
     */
    fun isActivityClosed(): Boolean = isFinishing || isDestroyed

    /** The share text (text config) and the region of this device's IP. */
    fun prepareRequestData() {
        // The country falls back to "" when it is unset. The request runs on the io scheduler, and
        // TextConfigCallback is called on the main thread.
        RetrofitClient.getConfigApi().getConfigByType(VDApplication.getInstance()!!.getDeviceModel().country ?: "", SiteCenterManager.APP_TYPE, 2)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(TextConfigCallback(this, this))
        IpRegionLoader.loadRegion(LanguageManager.instance.getSelectedLanguage(), RegionLookupCallback(this))
    }

    /** The version check, and the prompt for a link newly copied to the clipboard. */
    fun checkAppConfig() {
        VersionChecker.fetchVersion(VersionCheckCallback(this, this))
        val url = ClipboardHelper.readClipboardUrl(this)
        // Both http and https links pass; an empty clipboard text shows no prompt.
        if (url.startsWith("http")) {
            CommonTipDialog.CommonTipSettings.apply {
                title = getString(R.string.title_open_copied_link)
                message = url
                confirmText = getString(R.string.confirm)
                cancelText = getString(R.string.cancel)
                confirmListener = CopyLinkOpenClickListener(this@MainActivity, url)
                cancelListener = CopyLinkCancelClickListener(url)
            }.create(this).show()
        }
    }

    /** Opens this app's store page (the update dialog's confirm). */
    fun startMarket() {
        AdLauncher.checkUpdate(this, packageName)
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, MainActivity::class.java)
            // Without FLAG_ACTIVITY_NEW_TASK, starting an activity from a non-activity context
            // throws.
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
