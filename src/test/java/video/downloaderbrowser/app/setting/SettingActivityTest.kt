/*
 * Checks the settings list and the web page it opens. The first row shows the download directory
 * and opens a dialog repeating it, and the second starts SimpleWebViewActivity on the privacy
 * policy page; that page loads its URL and exposes a JavaScript bridge named AndroidJS that
 * reports the device language, passes a URL on to another screen and closes the page.
 */
package video.downloaderbrowser.app.setting

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import me.vd.lib.vdutils.store.StorageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.VDApplication

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {

    @Test
    fun settingsShowDownloadLocationAndOpenPrivacyPolicy() {
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // The list is laid out directly so its rows exist; row 0 is the download location and row
        // 1 the privacy policy.
        val list = activity.findViewById<RecyclerView>(R.id.rv_language)
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val location = list.getChildAt(0)
        val path = StorageManager.getInstance().downloadDirPath
        assertEquals(path, location.findViewById<TextView>(R.id.tv_content).text.toString())

        location.performClick()
        // The dialog's message repeats the full path.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(path, dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())

        list.getChildAt(1).performClick()
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(SimpleWebViewActivity::class.java.name, web.component!!.className)
        assertEquals("https://app-docs.example/guide/PrivacyPolicy", web.getStringExtra("extra_url"))
    }

    @Test
    fun webPageBridgeOpensUrlGivesLanguageAndCloses() {
        val intent = Intent(RuntimeEnvironment.getApplication(), SimpleWebViewActivity::class.java)
            .putExtra("extra_url", "https://app-docs.example/guide/PrivacyPolicy").putExtra("extra_name", "Privacy")
        val page = Robolectric.buildActivity(SimpleWebViewActivity::class.java, intent).setup().get()
        val webView = page.findViewById<WebView>(R.id.wv)
        assertEquals("https://app-docs.example/guide/PrivacyPolicy", shadowOf(webView).lastLoadedUrl)
        // The bridge object is taken from the WebView shadow, so its methods are called directly,
        // the way page script would call them.
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidJS") as SimpleWebViewActivity.JsBridge

        // getLanguage reports the device model's language from VDApplication.
        assertEquals(VDApplication.get().getDeviceModel().language, bridge.getLanguage())

        bridge.jumpUrl("https://m.facebook.com/login")
        // jumpUrl's effect is checked only after the main clock advances 200 ms; the URL travels
        // under the WebviewActivity.extra_url key and the page finishes.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        assertEquals("https://m.facebook.com/login", shadowOf(page).nextStartedActivity.getStringExtra("WebviewActivity.extra_url"))
        assertTrue(page.isFinishing)

        // A second page checks closeActivity on its own, since the first one is already finishing.
        val other = Robolectric.buildActivity(SimpleWebViewActivity::class.java, intent).setup().get()
        shadowOf(other.findViewById<WebView>(R.id.wv)).getJavascriptInterface("AndroidJS")
            .let { (it as SimpleWebViewActivity.JsBridge).closeActivity() }
        assertTrue(other.isFinishing)
    }
}
