/*
 * Shows the settings screen. It hides the title menu button, makes the back arrow finish the
 * activity, and fills a vertical list through SettingAdapter with a download-directory row and a
 * privacy-policy row. The adapter is kept in a field so the rows can be added after the
 * RecyclerView is set up. The companion start opens the screen from any Context.
 */
package video.downloaderbrowser.app.setting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.VDApplication
import video.downloaderbrowser.app.base.BaseActivity
import video.downloaderbrowser.app.model.setting.SettingItem

class SettingActivity : BaseActivity() {
    private var adapter: SettingAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is shared with the language screen, which is why the list id is rv_language.
        setContentView(R.layout.activity_language)
        findViewById<TextView>(R.id.tv_title).setText(R.string.title_setting)
        VDApplication.get().run {
            findViewById<TextView>(R.id.btn_title_menu).visibility = View.GONE
        }
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(SettingBackListener())
        // Inside run, adapter means RecyclerView.adapter; the also block copies the same instance
        // into the activity's field, which addAll uses below.
        findViewById<RecyclerView>(R.id.rv_language).run {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            adapter = SettingAdapter(context).also {
                this@SettingActivity.adapter = it
            }
        }
        // The array order is the order in which the rows are displayed.
        arrayOf(
            SettingItem(SettingItem.SETTING_ITEM_TYPE_DOWNLOAD_DIR),
            SettingItem(SettingItem.SETTING_ITEM_TYPE_PRIVACY_POLICY)
        ).let {
            adapter?.addAll(it.asList())
        }
    }

    /**
     * The back arrow only finishes the activity; it passes nothing back to the caller.
     */
    private inner class SettingBackListener : View.OnClickListener {
        override fun onClick(v: View) {
            finish()
        }
    }

    /**
     * Launches with an explicit intent that carries no extras.
     */
    companion object SettingLauncher {
        fun start(context: Context) {
            val intent = Intent(context, SettingActivity::class.java)
            context.startActivity(intent)
        }
    }
}
