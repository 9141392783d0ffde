/*
 * Maps language codes to locales, display names and string resources, and reads the stored choice
 * from shared preferences. applyLocale gets a Locale from getLocaleFor, which keeps the system
 * country and swaps only the language. It then writes that locale into the given context's
 * resource configuration. Only "en" is offered for picking, although "zh-rCN" also has name,
 * resource and locale mappings.
 */
package video.downloaderbrowser.app.language

import android.content.Context
import android.os.Build
import android.os.LocaleList
import me.dt.libbase.util.sp.SpUtils
import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.VDApplication
import java.util.Locale

public class LanguageManager {

    /**
     * 获取缓存的语言
     */
    fun getSelectedLanguage(): String {
        // Returns "en" when no choice was saved under this key.
        var savedLocale =
            SpUtils.get(
                VDApplication.getInstance(),
                "vd_sp",
                "KEY_LANGUAGE_SELECTED", "en"
            ) as String
        return savedLocale
    }

    /**
     * 应用语言设置
     */
    fun applyLocale(languageCode: String, context: Context) {
        val resources = context.resources
        val configuration = resources.configuration
        val displayMetrics = resources.displayMetrics

        val locale = getLocaleFor(languageCode)
        configuration.setLocale(locale)
        // Only resources looked up after this call see the new locale.
        resources.updateConfiguration(configuration, displayMetrics)
    }


    /**
     * 获取语言对应的Locale实例
     */
    fun getLocaleFor(languageCode: String): Locale {
        val defaultLocale = getDefaultLocale()
        // With a system locale of fr_CA, "en" gives en_CA, "zh-rCN" gives zh_CA, and any other
        // code returns fr_CA unchanged.
        return when (languageCode) {
            "en" -> Locale(Locale.ENGLISH.language, defaultLocale.country)
            "zh-rCN" -> Locale(Locale.SIMPLIFIED_CHINESE.language, defaultLocale.country)
            else -> defaultLocale
        }
    }

    /**
     * 获取系统默认语言
     */
    private fun getDefaultLocale(): Locale {
        val systemLocale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and later the first entry of the user's locale list is used. An empty
            // list, or an older version, falls back to Locale.getDefault().
            LocaleList.getDefault().takeIf { !it.isEmpty }?.get(0)
        } else {
            null
        }
        return systemLocale ?: Locale.getDefault()
    }

    companion object {
        //支持的语言
        private val supportedLanguages: Array<String> = arrayOf(
            "en",         // 英语 English
        )

        //支持的语言内容
        private val languageNames: Map<String, String> = mapOf(
            "en" to "United States",
            "zh-rCN" to "简体中文",
        )

        //支持的语言国际化
        private val languageResIds = mapOf(
            "en" to R.string.language_en,
            "zh-rCN" to R.string.language_zh_rcn,
        )

        /**
         * Created on first access under a lock, so all callers share one instance.
         */
        val instance: LanguageManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            LanguageManager()
        }

        //方便查询的值
        public val languages: Array<String>
            get() {
                return supportedLanguages
            }

        fun getLanguageName(languageCode: String): String? {
            return languageNames.get(languageCode)
        }

        fun getLanguageResId(languageCode: String): Int? {
            return languageResIds.get(languageCode)
        }
    }
}
