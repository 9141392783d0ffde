/*
 * A browser overflow menu with six entries: reload, home, add bookmark, bookmarks, history and
 * download. All six share one click listener. The default listener only logs which entry was
 * tapped and then dismisses the popup. setOnMenuClickListener swaps in a caller's listener and
 * rebinds every entry, after which the default logging and dismiss no longer run. show places the
 * popup at the bottom-end corner of the anchor's window, 10dp in from the edge.
 */
package me.vd.lib.browser.widget.menu

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import me.vd.lib.browser.R
import me.vd.lib.log.glog.GLog
import me.vd.lib.vdutils.utils.DensityUtils

class WebViewMenuPopup(val context: Context) : PopupWindow(context) {

    /**
     * This default handler is bound in init and replaced by setOnMenuClickListener. It logs the
     * tapped entry and then dismisses.
     */
    private var listener: View.OnClickListener = View.OnClickListener {
        when (it.id) {
            R.id.vgWebviewReload -> {
                GLog.i("vgWebviewReload click")

            }
            R.id.vgWebviewGoHome -> {

                GLog.i("vgWebviewGoHome click")
            }
            R.id.vgWebviewAddBM -> {


                GLog.i("vgWebviewAddBM click")
            }

            R.id.vgWebviewBookmarks -> {
                GLog.i("vgWebviewBookmarks click")
            }
            R.id.vgWebviewHistory -> {
                GLog.i("vgWebviewHistory click")
            }
            R.id.vgWebviewDownload -> {
                GLog.i("vgWebviewDownload click")
            }
            else -> {
            }
        }

        dismiss()


    }

    init {
        val menuView = LayoutInflater.from(context).inflate(R.layout.popup_window_webview_menu, null)

        contentView = menuView

        // Binding has to come after contentView is assigned, because bindClickListeners looks the
        // entries up through contentView.
        bindClickListeners()

        // The width is fixed at 180dp, converted to pixels for the current density, while the
        // height follows the content.
        width = DensityUtils.dip2px(context, 180f)
        // 设置弹窗的高度，使用 WRAP_CONTENT 表示自适应内容高度
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isOutsideTouchable = true
        isFocusable = true
        // 设置弹窗弹出时的动画效果
        animationStyle = R.style.AnimPopupWindow2

        // 设置弹窗的背景为透明
        setBackgroundDrawable(ColorDrawable(0))

    }

    private fun bindClickListeners() {
        contentView.findViewById<View>(R.id.vgWebviewReload).setOnClickListener(listener)
        contentView.findViewById<View>(R.id.vgWebviewGoHome).setOnClickListener(listener)
        contentView.findViewById<View>(R.id.vgWebviewAddBM).setOnClickListener(listener)
        contentView.findViewById<View>(R.id.vgWebviewBookmarks).setOnClickListener(listener)
        contentView.findViewById<View>(R.id.vgWebviewHistory).setOnClickListener(listener)
        contentView.findViewById<View>(R.id.vgWebviewDownload).setOnClickListener(listener)
    }

    // 设置菜单项目点击回调
    fun setOnMenuClickListener(listener: View.OnClickListener) {
        // The views hold the listener object they were given, so changing the field alone would
        // not affect them. Rebinding on the next line attaches the new one to all six entries.
        this.listener = listener
        bindClickListeners()
    }

    // 显示菜单
    fun show(anchor: View) {
        // 显示在屏幕的右下角位置
        showAtLocation(
            anchor,
            Gravity.END or Gravity.BOTTOM,
            DensityUtils.dip2px(context, 10f), 0
        )
    }

}
