/*
 * Builds a menu popup with a version row and a privacy-policy row, and fills the version text from
 * AppInfo. Both rows share one click listener. It opens WebViewActivity only for the privacy row,
 * then dismisses the popup either way. Calling show with any view in the target window places the
 * menu at the top-end corner.
 */
package me.vd.lib.file.manager.widget.popupWindow

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.fragment.app.FragmentActivity

import me.vd.lib.file.manager.AppInfo
import me.vd.lib.file.manager.R
import me.vd.lib.file.manager.WebViewActivity
import me.vd.lib.vdutils.utils.DensityUtils

class HomeMenuPopup(val activity: FragmentActivity) : PopupWindow(activity) {

    /**
     * Declared before init because Kotlin runs initializers in declaration order, so the listener
     * must already exist when init attaches it to the rows.
     */
    private val clickListener = View.OnClickListener { v ->
        when (v.id) {
            // The version row has no action of its own, so a tap on it only closes the menu.
            R.id.vgVersion -> {
            }
            R.id.vgPrivacyPolicy -> {
                WebViewActivity.startActivity(activity, "http://docs.example/Guide/PrivacyPolicy", null)
            }
        }
        dismiss()
    }

    init {
        contentView = LayoutInflater.from(activity).inflate(R.layout.lib_file_manager_popup_window_home_menu, null)
        contentView.findViewById<View>(R.id.vgVersion).setOnClickListener(clickListener)
        contentView.findViewById<View>(R.id.vgPrivacyPolicy).setOnClickListener(clickListener)

        val tvVersion: TextView = contentView.findViewById(R.id.tvVersion)
        tvVersion.text = AppInfo.getInstance().versionString

        // Width is fixed at 216 dp converted to pixels, and height follows the content.
        width = DensityUtils.dip2px(activity, 216f)
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Outside-touchable together with focusable lets a tap outside the menu dismiss it.
        isOutsideTouchable = true
        isFocusable = true

        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun show(parent: View) {
        // Both offsets are 10 dp, measured from the top and end edges that the gravity selects.
        showAtLocation(parent, Gravity.TOP or Gravity.END, DensityUtils.dip2px(activity, 10f), DensityUtils.dip2px(activity, 10f))
    }
}
