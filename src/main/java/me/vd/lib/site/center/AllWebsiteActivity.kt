/*
 * Shows a site-center screen whose tabs come from a WebsiteCentre config: a config already cached
 * in SiteCenterManager is applied at once, otherwise a progress bar shows while
 * getConfigFromService fetches it and the callback applies the result on the UI thread.
 * applyCentre sets the title, rebuilds the tab lists through addTabs, then binds the TabLayout and
 * a pager adapter that reads listFragments and tabsTitle, which must stay the same length. The
 * activity is registered with EventBus from onCreate to onDestroy so an adult-switch event can
 * reapply the cached config.
 */
package me.vd.lib.site.center

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import me.vd.lib.site.center.callback.SiteCenterCallback
import me.vd.lib.site.center.util.PreferenceStore
import me.vd.lib.site.center.util.TextUtil
import me.vd.lib.site.center.model.WebsiteCentre
import me.vd.lib.site.center.model.WebsiteTabInfo
import me.vd.lib.site.center.view.BaseActivity
import me.vd.lib.site.center.view.BaseFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AllWebsiteActivity : BaseActivity() {

    val tag = "AllWebsiteActivity"

    /**
     * Page titles in the same order as listFragments; getPageTitle indexes it by pager position.
     */
    var tabsTitle: java.util.ArrayList<String> = java.util.ArrayList()
    /**
     * Each kept tab's eventName, in the same order as tabsTitle.
     */
    var tabsDot: java.util.ArrayList<String> = java.util.ArrayList()

    /**
     * Fragments built for the current config's tabs, kept apart so a rebuild can remove exactly
     * these from listFragments.
     */
    var dynamicTabsFragment = java.util.ArrayList<BaseFragment>()
    private var listFragments = ArrayList<BaseFragment>()

    /**
     * Holds every tab of the last applied config, including adult tabs skipped by the switch, so
     * its size can exceed the page count.
     */
    var dynamicTabs = java.util.ArrayList<WebsiteTabInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_website_page)

        findViewById<TextView>(R.id.tv_title).text = getString(R.string.site_center_title)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener(BackClickListener())

        var btnTitleMenu = findViewById<TextView>(R.id.btn_title_menu)
        btnTitleMenu.visibility = View.GONE

        // Without a cached config the progress bar stays visible until WebsiteConfigCallback hides
        // it on success or failure.
        val websitesConfigVO = SiteCenterManager.getInstance().websitesConfigVO
        if (websitesConfigVO != null) {
            applyCentre(websitesConfigVO)
        } else {
            val progressBar = findViewById<ProgressBar>(R.id.loadingPb)
            progressBar?.visibility = View.VISIBLE
            SiteCenterManager.getInstance().getConfigFromService(this, WebsiteConfigCallback())
        }

        EventBus.getDefault().register(this)
    }

    fun applyCentre(centre: me.vd.lib.site.center.model.WebsiteCentre) {

        // When TextUtil.isNull reports the config title empty, the default site-center title
        // string is used.
        val title = if (TextUtil.isNull(centre.title)) {
            getString(R.string.site_center_title)
        } else {
            centre.title
        }
        //-- 模块标题
        findViewById<TextView>(R.id.tv_title).text = title
        //-- 动态 Tabs
        addTabs(centre)

        // addTabs runs first, so on the first call the adapter is still null and its notify step
        // is skipped; every call then sets a fresh WebsitePagerAdapter over the rebuilt lists.
        findViewById<TabLayout>(R.id.websiteTabLayout).setupWithViewPager(findViewById(R.id.viewPager))
        findViewById<ViewPager>(R.id.viewPager).adapter = WebsitePagerAdapter(supportFragmentManager)
        // Keeps every page alive offscreen; with 3 tabs the limit is 3, so swiping never destroys
        // a page.
        findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = listFragments.size
    }


    private fun addTabs(centre: me.vd.lib.site.center.model.WebsiteCentre?) {
        // A null centre or one without tabs returns before anything is cleared, leaving the
        // previous pages in place and guaranteeing centre is non-null below.
        if (centre?.websiteTabs.isNullOrEmpty()) return

        findViewById<TabLayout>(R.id.websiteTabLayout).tabMode = TabLayout.MODE_SCROLLABLE

        // clear old data
        if (dynamicTabsFragment.size > 0) {
            // Removing only the old dynamic fragments and resetting the parallel lists restarts
            // page indices at 0 for the new config.
            listFragments.removeAll(dynamicTabsFragment)
            dynamicTabsFragment.clear()
            tabsTitle.clear()
            tabsDot.clear()
            dynamicTabs.clear()
        }

        for (tab in centre!!.websiteTabs) {

            // Adult tabs are dropped when the stored ADULT_WEBSITE_SWITCH_BTN flag is false, with
            // true passed as the default.
            if (tab.isAdult) {
                val isOpenAdult =
                    PreferenceStore.get(this, "ADULT_WEBSITE_SWITCH_BTN", true) as Boolean
                if (!isOpenAdult) continue
            }

            //-- 名称
            findViewById<TabLayout>(R.id.websiteTabLayout).addTab(
                findViewById<TabLayout>(
                    R.id.websiteTabLayout
                ).newTab()
            )
            // Title and fragment are appended together so page i has title tabsTitle[i]; tabs A,
            // adult B, C with the switch off give pages A and C.
            this.tabsTitle.add(tab.title)
            this.tabsDot.add(tab.eventName)

            dynamicTabsFragment.add(WebsiteDataFragment(tab))
        }
        listFragments.addAll(dynamicTabsFragment)
        dynamicTabs.addAll(centre.websiteTabs)
        // 刷新
        if (findViewById<ViewPager>(R.id.viewPager).adapter != null) {
            findViewById<ViewPager>(R.id.viewPager).adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Serves pages straight from listFragments; only the visible fragment reaches the resumed
     * state, the others stop at started.
     */
    inner class WebsitePagerAdapter(fm: FragmentManager) :
        FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getItem(position: Int): Fragment {
            return listFragments[position]
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return tabsTitle[position]
        }

        override fun getCount(): Int = listFragments.size
    }

    companion object {
        fun startActivity(
            context: Context,
            dn: Boolean,
            callback: SiteCenterCallback
        ) {
            // The flag and callback are stored on the shared SiteCenterManager instead of as
            // Intent extras.
            SiteCenterManager.getInstance().dn = dn
            SiteCenterManager.getInstance().setSiteCenterCallback(callback)
            val intent = Intent()
            intent.setClass(context, AllWebsiteActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Both outcomes go through runOnUiThread, which runs at once on the UI thread and posts
     * otherwise, so views are only touched there.
     */
    inner class WebsiteConfigCallback : SiteCenterManager.ConfigCallback {
        override fun onSuccess(data: me.vd.lib.site.center.model.WebsiteCentre?) {
            runOnUiThread(ApplyConfigRunnable(data))
        }

        override fun onFail(code: Int, msg: String?) {
            runOnUiThread(HideProgressRunnable())
            Log.e(tag, "getWebsiteAppConfig onFail , status = $code msg= $msg")
        }

        private inner class ApplyConfigRunnable(private val centre: me.vd.lib.site.center.model.WebsiteCentre?) :
            Runnable {
            override fun run() {
                // A null result leaves the screen without tabs but still hides the progress bar.
                if (centre != null) {
                    Log.d(tag, "getWebsiteAppConfig onResults  -> $centre")
                    applyCentre(centre)
                } else {
                    Log.d(tag, "getWebsiteAppConfig onResults , data = null")
                }
                findViewById<ProgressBar>(R.id.loadingPb)?.visibility = View.GONE
            }
        }

        private inner class HideProgressRunnable : Runnable {
            override fun run() {
                findViewById<ProgressBar>(R.id.loadingPb)?.visibility = View.GONE
            }
        }
    }

    private inner class BackClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            finish()
        }
    }


    /**
     * Already delivered on the main thread, so the block runs immediately; it reuses the cached
     * config and the !! throws if none was ever loaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: AdultWebsiteSwitchEvent) {
        Log.d(tag, "AdultWebsiteSwitchEvent")
        runOnUiThread {
            val websitesConfigVO = SiteCenterManager.getInstance()
            applyCentre(websitesConfigVO.websitesConfigVO!!)
        }
    }

    override fun onDestroy() {
        // Unregistering before super stops further events from reaching this finishing activity.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
