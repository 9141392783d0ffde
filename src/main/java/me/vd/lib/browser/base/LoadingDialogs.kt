/*
 * Shows and hides a single loading dialog per activity, identified by the fragment tag
 * Loading_dialog_fragment_Tag. Both functions post their work through runOnUiThread, so they can
 * be called from any thread. Showing reuses a fragment that already has the tag instead of adding
 * a second one.
 */
package me.vd.lib.browser.base

import androidx.appcompat.app.AppCompatActivity

import me.vd.lib.browser.widget.dialog.LoadingDialogFragment
import me.vd.lib.log.glog.GLog

fun showLoadingDialogFragment(
    activity: AppCompatActivity,
    content: String = "",
    cancelable: Boolean = true
) {
    // 复用已存在的加载对话框
    activity.runOnUiThread {
        var exists =
            activity.supportFragmentManager.findFragmentByTag("Loading_dialog_fragment_Tag")
        if (exists == null) {
            exists =
                LoadingDialogFragment(activity, LoadingDialogFragment.LoadingStyle.STYLE_LOADING)
        }
        // If a fragment of another type already holds the tag, it is left in place and only a log
        // line is written.
        if (exists is LoadingDialogFragment) {
            exists.setLoadingContent(content)
            exists.show(activity.supportFragmentManager, "Loading_dialog_fragment_Tag")
        } else {
            GLog.d("dump loading dialog fragment")
        }

    }
}

fun dismissLoadingDialogFragment(activity: AppCompatActivity) {
    activity.runOnUiThread {
        val exists =
            activity.supportFragmentManager.findFragmentByTag("Loading_dialog_fragment_Tag")
        // Only a LoadingDialogFragment under the tag is dismissed; if nothing is showing, the call
        // does nothing.
        if (exists is LoadingDialogFragment) {
            exists.dismiss()
        }
    }
}
