/*
 * When created, each browser screen extending this class reports a page view named after its
 * concrete class. It launches coroutines on the main thread and cancels them on destroy. On
 * Android O and later it swaps in a base context built from BrowserManager's locale before
 * anything else uses resources.
 */
package me.vd.lib.browser.base

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.glog.GLog
import me.vd.lib.service.loader.ServiceLoader

/**
浏览器模块 Activity 基类：页面统计、语言设置与协程作用域
 */
open abstract class BaseActivity : AppCompatActivity(), CoroutineScope {
    // Activity 自身的协程作用域，在 onDestroy 中取消
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * Delegating to the private scope makes launch calls in subclasses run on Dispatchers.Main and
     * tie them to this activity's lifetime.
     */
    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When ServiceLoader finds no tracker, the page view is simply not recorded.
        val logger: IDataTracker? = ServiceLoader.load(IDataTracker::class.java)
        if (logger != null) {
            logger.onPageView("${this::class.java.name}")
        }

        GLog.d("$javaClass onCreate")
    }

    /**
     * Attach this as a click listener on any view that should close the given activity.
     */
    class FinishClickListener(val activity: BaseActivity): View.OnClickListener {
        override fun onClick(v: View?) {
            activity.finish()
        }
    }

    override fun onDestroy() {
        // Cancels the scope's job first, so launched coroutines stop before the activity is torn
        // down.
        cancel()
        super.onDestroy()
        GLog.d("$localClassName onDestroy")
    }

    override fun attachBaseContext(newBase: Context?) {
        var context = newBase
        // On O and later, the base context is rebuilt with BrowserManager's locale so resources
        // load in that language. Older versions keep the system locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val configuration = context?.resources?.configuration
            // setLocale changes newBase's own configuration object in place; the next line builds
            // the context from that same object.
            configuration?.setLocale(BrowserManager.instance.locale)
            // newBase must be non-null on O and later, otherwise the !! throws.
            context = newBase?.createConfigurationContext(context?.resources!!.configuration)
        }
        super.attachBaseContext(context)
    }
}
