/*
 * All methods except shareApp open their target through start, which adds FLAG_ACTIVITY_NEW_TASK
 * for non-activity contexts and turns a missing handler into a logged false instead of a crash.
 * Store links try the market scheme first and then fall back to the web store page. The ad and
 * diversion aliases all reduce to openUrl.
 */
package video.downloaderbrowser.app.launcher

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import me.vd.lib.log.glog.GLog

/**
 * Opens what the menus, dialogs and ad slots point at: the store page (rate, update), the share
 * sheet, and ad/diversion targets. There are no ads in this build: an ad target that is null opens
 * nothing.
 */
object AdLauncher {

    /** Opens this app's store page so the user can rate it. */
    @JvmStatic
    fun rateUs(context: Context) {
        // Uses the caller's own package, so the page opened is this app's.
        openMarket(context, context.packageName)
    }

    @JvmStatic
    fun openRateUs(activity: Activity) {
        rateUs(activity)
    }

    /** The update check sends the user to the store page of the package. */
    @JvmStatic
    fun checkUpdate(activity: Activity, packageName: String) {
        openMarket(activity, packageName)
    }

    @JvmStatic
    fun shareApp(activity: Activity, text: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text)
        // A null title lets the system use its default chooser title.
        activity.startActivity(Intent.createChooser(intent, null))
    }

    /** Opens a promoted link in the system browser. */
    @JvmStatic
    fun openUrl(context: Context, url: String?) {
        // Null, empty and whitespace-only URLs open nothing.
        if (url.isNullOrBlank()) {
            GLog.d("AdLauncher: no ad")
            return
        }
        start(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    @JvmStatic
    fun launchAd(context: Context, url: String?) = openUrl(context, url)

    @JvmStatic
    fun launch(context: Context, url: String?) = openUrl(context, url)

    @JvmStatic
    fun openAd(context: Context, url: String?) = openUrl(context, url)

    @JvmStatic
    fun openDiversion(activity: Activity, url: String?) = openUrl(activity, url)

    private fun openMarket(context: Context, packageName: String) {
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        // The market scheme needs a store app; when none handles it, start returns false and the
        // https store page is tried instead.
        if (!start(context, market)) {
            start(context, Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    private fun start(context: Context, intent: Intent): Boolean {
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            GLog.d("AdLauncher: nothing opens $intent")
            // Only ActivityNotFoundException is caught; other exceptions still propagate.
            false
        }
    }
}
