/*
 * Base for the app's screens, giving each one a main-thread coroutine scope, the selected locale,
 * page-view tracking and a white status bar. attachBaseContext runs before onCreate and sets the
 * locale on the base context on API 26 and up. onCreate then applies the locale again for every
 * API level. onDestroy cancels the scope before ActivityDestroyHelper and super run, so launched
 * coroutines stop first. Successful activity results are passed on to every attached fragment.
 */
package video.downloaderbrowser.app.base

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.glog.GLog
import me.vd.lib.service.loader.ServiceLoader
import me.vd.lib.vdutils.utils.StatusBarUtils
import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.file.browse.VideoActivity
import video.downloaderbrowser.app.helper.ActivityDestroyHelper
import video.downloaderbrowser.app.language.LanguageManager
import kotlin.coroutines.CoroutineContext

abstract class BaseActivity : AppCompatActivity(), CoroutineScope {

    /**
     * The CoroutineScope() factory adds a Job when the context has none, so cancel() in onDestroy
     * stops every coroutine launched here.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The loader may return null, and the safe call then skips page-view tracking.
        val dataTracker = ServiceLoader.load(IDataTracker::class.java)
        dataTracker?.onPageView(javaClass.name)
        LanguageManager.instance
        LanguageManager.instance.applyLocale(LanguageManager.instance.getSelectedLanguage(), this@BaseActivity)
        GLog.d("$javaClass onCreate")
        // VideoActivity keeps its own status bar styling, and every other subclass gets the white
        // status bar.
        if (javaClass != VideoActivity::class.java) {
            StatusBarUtils.setStatusBarMode(this, true, R.color.color_white)
        }
    }

    public override fun onDestroy() {
        cancel()

        ActivityDestroyHelper.onActivityDestroyed(this)
        super.onDestroy()
        GLog.d("$localClassName onDestroy")
    }

    public override fun attachBaseContext(newBase: Context) {
        var newContext = newBase
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val configuration = newBase.resources.configuration
            LanguageManager.instance
            // This changes newBase's own configuration object, which the next line then turns into
            // a locale-bearing context.
            configuration.setLocale(LanguageManager.instance.getLocaleFor(LanguageManager.instance.getSelectedLanguage()))
            newContext = newBase.createConfigurationContext(newBase.resources.configuration)
        }
        super.attachBaseContext(newContext)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results stop here, so fragments only ever see RESULT_OK.
        if (resultCode != RESULT_OK) {
            return
        }
        // Forward successful results to every attached fragment
        val fragments = supportFragmentManager.fragments
        if (fragments.isEmpty()) {
            return
        }
        for (f in fragments) {
            f.onActivityResult(requestCode, resultCode, data)
        }
    }
}
