/*
 * Shared setup for the browser tests. start must run first in every test: it clears calls,
 * initialises the manager's database once per JVM, points the manager at this test's application
 * and installs the host callbacks. The other helpers then open screens as the host would, run
 * repository work on IO threads and poll the main looper until work done on other threads shows
 * up. calls and recommended are JVM-wide, and start resets only calls.
 */
package me.vd.lib.browser

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import java.io.File
import java.nio.file.Files
import android.os.Looper
import me.vd.lib.browser.api.BrowserLibApi
import me.vd.lib.browser.api.BrowserSettingCallback
import me.vd.lib.browser.api.NavigationCallback
import me.vd.lib.browser.api.WebSiteModel
import me.vd.lib.browser.api.WebViewCallback
import me.vd.lib.browser.base.BrowserManager
import me.vd.lib.service.loader.ServiceLoader
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale

/**
 * What the host's start does for the browser (VDApplication): init BrowserManager once, then set
 * the three callbacks through the BrowserLibApi service. The callbacks record what the browser
 * asks of the host.
 */
object BrowserTestSupport {
    /**
     * The id the browser gets from onGetUserId; tests save and query their rows under it.
     */
    const val USER_ID = 7L
    /**
     * Records "home", "download", "back" and "noVideo:<url>" in the order the browser asks for
     * them.
     */
    val calls = mutableListOf<String>()
    /**
     * Read each time the browser asks for recommended sites. start does not reset it, so a list a
     * test assigns stays for every later test in the JVM.
     */
    var recommended = listOf(WebSiteModel("https://icons.example/a.png", "https://www.example.com", "Example"))

    /**
     * Lazy, so one temporary folder is made per JVM, on the first init.
     */
    private val dbDir: File by lazy { Files.createTempDirectory("browser-db").toFile() }

    /**
     * Throws if no BrowserLibApi implementation is registered with the loader.
     */
    fun api(): BrowserLibApi = ServiceLoader.load(BrowserLibApi::class.java)!!

    fun start(): Application {
        val app = RuntimeEnvironment.getApplication()
        calls.clear()
        // the manager and its database outlive one test in this JVM (as they outlive screens in
        // the app), so the database file lives in a folder no test tears down
        if (BrowserManager.instance.db == null) BrowserManager.instance.init(object : ContextWrapper(app) {
            override fun getDatabasePath(name: String): File = File(dbDir, name)
        })
        // Robolectric builds a new application for each test, so the manager, which outlives
        // tests, is pointed at the current one, and its web view is cleared on every start.
        BrowserManager.instance.context = app
        BrowserManager.instance.webView = null
        api().setSettingCallback(object : BrowserSettingCallback {
            override fun onGetLanguageLocale(): Locale = Locale.US
            override fun onGetUserId(): Long = USER_ID
            override fun onGetAdultWebSites(): List<String> = listOf()
            override fun onGetRecommendWebSites(): List<WebSiteModel> = recommended
        })
        api().setNavigationCallback(object : NavigationCallback {
            override fun onGoHome(context: Context) { calls += "home" }
            override fun onGoDownload(context: Context) { calls += "download" }
        })
        api().setWebViewCallback(object : WebViewCallback {
            // Answers true for every download URL.
            override fun onFilterDownloadUrl(context: Context, downloadUrl: String) = true
            override fun onNewDownloadStart() {}
            override fun onClickDownloadSpeed(context: Context) {}
            override fun onClickDownloadNoVideoFound(context: Context, url: String) { calls += "noVideo:$url" }
            override fun onDownloadComplete(context: Context, pageUrl: String) {}
            override fun onWebViewBack(context: Context) { calls += "back" }
        })
        return app
    }

    /** The host app's screen the browser screens are opened from; returns what it started. */
    fun openFromHost(open: (android.app.Activity) -> Unit): android.content.Intent {
        // setup drives the host activity through its lifecycle up to resumed before open runs.
        val host = org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        open(host)
        // The intent is taken off the shadow's queue of started activities, so a second read gets
        // the next one.
        return shadowOf(host).nextStartedActivity
    }

    /** Database work off the main thread, as the app does it. */
    fun <T> io(block: suspend () -> T): T = kotlinx.coroutines.runBlocking(kotlinx.coroutines.Dispatchers.IO) { block() }

    /** Runs the main looper until [done] holds (work also runs on IO threads). */
    fun waitUntil(done: () -> Boolean) {
        // The looper is idled before each check, so main-thread work posted by IO threads runs
        // before done is read; the deadline is 20 seconds.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        // Throwing fails the test here rather than letting it go on with the condition unmet.
        throw AssertionError("condition not reached")
    }
}
