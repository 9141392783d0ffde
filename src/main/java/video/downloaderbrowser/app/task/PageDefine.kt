/*
 * Registers the app's screens with the router's page pool, pairing each path string with the
 * activity class it names. registerPages is the PagePool hook that fills the pool, and the paths
 * follow a group/ClassName pattern with base, download, file, setting and other groups. Adding a
 * screen means adding one registerPage line with a path that is not already in use here.
 */
package video.downloaderbrowser.app.task

import me.vd.android.lib_router.page.PagePool
import video.downloaderbrowser.app.MainActivity
import video.downloaderbrowser.app.base.HostActivity
import video.downloaderbrowser.app.base.SplashActivity
import video.downloaderbrowser.app.base.TestActivity
import video.downloaderbrowser.app.file.browse.ImageBrowseActivity
import video.downloaderbrowser.app.file.browse.VideoActivity
import video.downloaderbrowser.app.home.search.download.DownloadActivity
import video.downloaderbrowser.app.language.LanguagesActivity
import video.downloaderbrowser.app.setting.SettingActivity
import video.downloaderbrowser.app.setting.feedback.FeedbackActivity
import video.downloaderbrowser.app.watermark.WatermarkHandleActivity
import video.downloaderbrowser.app.whatsapp.WhatsAppFileActivity

class PageDefine: PagePool() {
    override fun registerPages() {
        registerPage("base/TestActivity", TestActivity::class.java)
        registerPage("base/MainActivity", MainActivity::class.java)
        registerPage("base/HostActivity", HostActivity::class.java)
        registerPage("base/SplashActivity", SplashActivity::class.java)
        registerPage("download/DownloadActivity", DownloadActivity::class.java)
        // WhatsAppFileActivity is filed under download/ and WatermarkHandleActivity under other/,
        // so a path's group does not follow the class's package.
        registerPage("download/WhatsAppFileActivity", WhatsAppFileActivity::class.java)
        registerPage("file/ImageBrowseActivity", ImageBrowseActivity::class.java)
        registerPage("file/VideoActivity", VideoActivity::class.java)
        registerPage("setting/LanguagesActivity", LanguagesActivity::class.java)
        registerPage("setting/SettingActivity", SettingActivity::class.java)
        registerPage("setting/FeedbackActivity", FeedbackActivity::class.java)
        registerPage("other/WatermarkHandleActivity", WatermarkHandleActivity::class.java)
    }
}
