/*
 * A popup menu with Edit and Delete entries that act on the bookmark held by bookMarkViewModel,
 * which must be set before an entry is tapped. The constructor measures the content once to learn
 * its natural height. show uses that height to decide whether the menu fits below the anchor's top
 * or must be shifted up so it ends at the anchor's bottom. Any tap on an entry dismisses the popup
 * after handling it.
 */
package me.vd.lib.browser.widget.menu

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import me.dt.util.screen.ScreenUtils
import me.vd.lib.browser.R
import me.vd.lib.browser.bookmark.BookMarkViewModel
import me.vd.lib.browser.bookmark.edit.BookMarkEditActivity
import me.vd.lib.vdutils.utils.DensityUtils

class BookMarkMenuPopup(val context: Context) : PopupWindow(context) {

    var bookMarkViewModel: BookMarkViewModel? = null

    private val clickListener: View.OnClickListener = View.OnClickListener {

            when {
                it.id == R.id.ll_edit -> {
                    // Edit opens the editor only when the view model's bookmark value is non-null;
                    // otherwise the tap just dismisses.
                    bookMarkViewModel?.bookMark?.value?.let { it1 -> BookMarkEditActivity.startActivity(it.context, it1) }
                }
                it.id ==  R.id.ll_delete -> {

                    bookMarkViewModel?.delete()
                }
                else -> {
                }
            }

            dismiss()


        }

    private var menuHeight: Int = 0

    init {
        val menuView = LayoutInflater.from(context).inflate(R.layout.popup_window_bookmark_menu, null)

        contentView = menuView
        // Measuring with UNSPECIFIED in both directions gives the content's natural size before it
        // is attached, so menuHeight is known before the first show.
        contentView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(
                0,
                View.MeasureSpec.UNSPECIFIED
            ))


        // 获取菜单的高度
        menuHeight = contentView.measuredHeight
        // This binds both entries to the shared listener; passing a different listener later
        // replaces it on both.
        setOnMenuItemClickListener(clickListener)
        width = DensityUtils.dip2px(context, 120f)
        // 设置弹窗的高度，使用 WRAP_CONTENT 表示自适应内容高度
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isOutsideTouchable = true
        isFocusable = true

        // 设置弹窗的背景为透明
        setBackgroundDrawable(ColorDrawable(0))

    }

    // 设置菜单项目点击回调
    fun setOnMenuItemClickListener(listener: View.OnClickListener) {
        contentView.findViewById<LinearLayout>(R.id.ll_edit).setOnClickListener(listener)
        contentView.findViewById<LinearLayout>(R.id.ll_delete).setOnClickListener(listener)
    }

    // 显示菜单
    fun show(anchor: View) {
        val location = IntArray(2)
        anchor.getLocationOnScreen(location)

        // The screen height is needed to work out how much room is left between the anchor's top
        // and the bottom of the screen.
        val screenHeight = ScreenUtils.getScreenHeight(context)


        // anchor布局顶部到屏幕底部的距离
        val anchorBottom = screenHeight - location[1]


        // showAsDropDown puts the popup's top at the anchor's bottom, so the y offset moves it up.
        // For example, with a screen height of 2000, an anchor top at 1900 and menuHeight 300, the
        // space is 100, which is less than 300. An offset of -300 then ends the popup at the
        // anchor's bottom. Otherwise, -anchor.height lifts the popup's top to the anchor's top.
        if (anchorBottom < menuHeight) {
            // 将弹窗的底部对齐anchor布局的底部
            showAsDropDown(anchor, 0, -menuHeight)
        } else {
            // 将弹窗的顶部对齐anchor布局的顶部
            showAsDropDown(anchor, 0, -anchor.height)
        }
    }

}
