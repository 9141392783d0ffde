/*
 * Covers the whole window with a tinted popup holding the permission guide layout. Its
 * get-permission button calls onGetPermission on listener, and nothing happens while listener is
 * null. The popup is neither focusable nor touchable outside, so it never closes itself and the
 * caller must dismiss it.
 */
package me.vd.lib.file.manager.widget.popupWindow

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat

import me.vd.lib.file.manager.R

class PermissionGuidePopup(val context: Context) : PopupWindow(context) {

    var listener: Listener? = null

    init {
        contentView = LayoutInflater.from(context).inflate(R.layout.lib_file_manager_dialog_permission_guide, null)
        // Measures the content at its unconstrained size right away, so its measured size is
        // readable before the popup is shown.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

        contentView.findViewById<TextView>(R.id.tvGetPermission).setOnClickListener {
            listener?.onGetPermission()
        }

        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        isOutsideTouchable = false
        // Clipping is off so the full-screen popup may extend past the normal window bounds.
        isClippingEnabled = false
        isFocusable = false

        setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.color_popup_background)))
    }

    fun show(parent: View) {
        showAtLocation(parent, Gravity.CENTER, 0, 0)
    }

    interface Listener {
        fun onGetPermission()
    }
}
