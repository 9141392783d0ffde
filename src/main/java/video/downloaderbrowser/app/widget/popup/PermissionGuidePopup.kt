/*
 * Shows a full-screen, non-focusable permission guide popup over a background tinted with
 * color_popup_background, whose one action is the tvGetPermission button. That button only
 * forwards to the optional ActionListener, so a caller must set listener for the click to do
 * anything; the popup itself never dismisses and ignores outside touches.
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

class PermissionGuidePopup(private val context: Context) : PopupWindow(context) {

    var listener: ActionListener? = null

    interface ActionListener {
        fun onGetPermission()
    }

    init {
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_permission_guide, null)

        // Measuring with 0, 0 means UNSPECIFIED in both directions, giving the content its natural
        // size before it is shown.
        contentView.measure(0, 0)

        contentView.findViewById<TextView>(R.id.tvGetPermission).setOnClickListener {
            listener?.onGetPermission()
        }

        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        isOutsideTouchable = false
        isClippingEnabled = false
        isFocusable = false
        setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.color_popup_background)))
    }
}
