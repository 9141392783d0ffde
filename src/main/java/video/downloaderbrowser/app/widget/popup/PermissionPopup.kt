/*
 * Shows a full-screen permission popup from the dialog_permission layout over a tinted background,
 * ignoring outside touches and never taking focus. Its tvGetPermission button calls the optional
 * ActionListener; with no listener set the tap does nothing, and closing the popup is left to the
 * caller.
 */
package video.downloaderbrowser.app.widget.popup

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import video.downloaderbrowser.app.R

class PermissionPopup constructor(private val context: Context) : PopupWindow(context) {

    var listener: ActionListener? = null

    interface ActionListener {
        fun onGetPermission()
    }

    init {
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_permission, null)

        // Both measure specs are 0, which is UNSPECIFIED mode, so the content is measured at its
        // natural size.
        contentView.measure(0, 0)

        contentView.findViewById<TextView>(R.id.tvGetPermission).setOnClickListener {
            listener?.onGetPermission()
        }

        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        isOutsideTouchable = false
        isFocusable = false
        isClippingEnabled = false
        setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.color_popup_background)))
    }
}
