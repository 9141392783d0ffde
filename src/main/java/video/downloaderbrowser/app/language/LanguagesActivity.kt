/*
 * Shows the language picker screen: a vertical list backed by LanguageAdapter and preselected with
 * the stored language. The confirm button in the title bar passes the adapter's selection to
 * restartWithLanguage. That method applies the locale, saves the code and starts the app's launch
 * activity, and then this screen finishes.
 */
package video.downloaderbrowser.app.language

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import me.dt.libbase.util.sp.SpUtils
import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.VDApplication
import video.downloaderbrowser.app.base.BaseActivity

class LanguagesActivity : BaseActivity() {

    var languageAdapter: LanguageAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language)
        findViewById<TextView>(R.id.tv_title).setText(R.string.title_app_languages_settings)
        findViewById<TextView>(R.id.btn_title_menu).setText(R.string.confirm)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.btn_title_menu).setOnClickListener {
            // Nothing happens when the adapter is missing or has no selection. Here "it" is the
            // clicked button, and its context is passed on.
            languageAdapter?.selectedLanguage?.apply {
                restartWithLanguage(this, it.context)
                finish()
            }
        }

        findViewById<RecyclerView>(R.id.rv_language).layoutManager =
            LinearLayoutManager(findViewById<RecyclerView>(R.id.rv_language).context, LinearLayoutManager.VERTICAL, false)
        languageAdapter = LanguageAdapter(findViewById<RecyclerView>(R.id.rv_language).context)
        // Seeding the selection checks the saved language's row without relying on the adapter's
        // own fallback.
        languageAdapter?.selectedLanguage = LanguageManager.instance.getSelectedLanguage()
        languageAdapter!!.listener = object : LanguageAdapter.SelectionListener {
            override fun onSelectionChanged() {
                // setSelectedLanguage calls this only when the code actually changes.
                findViewById<TextView>(R.id.btn_title_menu).isEnabled = true
            }
        }

        findViewById<RecyclerView>(R.id.rv_language).adapter = languageAdapter
        languageAdapter?.addAll(LanguageManager.languages.asList())
    }

    companion object {
        /**
         * 重启应用并应用新语言
         */
        fun restartWithLanguage(languageCode: String, context: Context) {
            // The locale is applied to the passed context before the code is saved, so that
            // context's resources switch at once.
            LanguageManager.instance.applyLocale(languageCode, context)
            // 保存语言选择
            SpUtils.put(
                VDApplication.getInstance(),
                "vd_sp", "KEY_LANGUAGE_SELECTED", languageCode
            )
            val application = VDApplication.getInstance()
            val intent = application.packageManager.getLaunchIntentForPackage(application.packageName)
            // CLEAR_TOP brings an instance of the launch activity that is already in the task to
            // the front and removes the activities above it.
            intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            application.startActivity(intent)
        }
    }
}
