/*
 * Shows a full-screen WhatsApp guide popup over a tinted background that closes when tvYes or the
 * surrounding vgOutside area is tapped. The inner vgContent holds a shared no-op listener so taps
 * on the card itself are consumed rather than closing it.
 */
package video.downloaderbrowser.app.widget.popup

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import video.downloaderbrowser.app.R

class WhatsAppGuidePopup(private val context: Context) : PopupWindow(context) {

    init {
        contentView =
            LayoutInflater.from(context).inflate(R.layout.popup_window_whatsapp_guide, null)

        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        isOutsideTouchable = true
        // Not focusable, so key events such as back go to the window underneath rather than to
        // this popup.
        isFocusable = false
        // Clipping is off so the full-screen popup may extend past the screen bounds, such as over
        // the status bar.
        isClippingEnabled = false
        setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    context,
                    R.color.color_popup_background
                )
            )
        )

        contentView.findViewById<TextView>(R.id.tvYes).setOnClickListener {
            dismiss()
        }

        contentView.findViewById<FrameLayout>(R.id.vgOutside).setOnClickListener {
            dismiss()
        }

        // swallows clicks on the content so they do not reach the outside area
        contentView.findViewById<LinearLayout>(R.id.vgContent)
            .setOnClickListener(NoOpClickListener.NO_OP)
    }

    /**
     * Stateless listener shared through the single NO_OP instance; the private constructor
     * prevents any other instance from being made.
     */
    private class NoOpClickListener private constructor() : View.OnClickListener {
        override fun onClick(v: View) {}

        companion object {
            val NO_OP: NoOpClickListener = NoOpClickListener()
        }
    }
}
