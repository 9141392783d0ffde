/*
 * Works like a normal edit text, but after the platform handles a context-menu paste it hands the
 * field's whole resulting text to an optional listener.
 */
package video.downloaderbrowser.app.widget

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatEditText

/**
 * 处理文本菜单点击：粘贴之后把当前文本回调给监听器。
 */
class MenuActionEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    override fun onTextContextMenuItem(id: Int): Boolean {
        // The super call runs first, so the pasted content is already in the field when the
        // listener reads it. The platform's return value passes through unchanged. Cut, copy and
        // the other menu items reach no listener.
        val handled = super.onTextContextMenuItem(id)
        when (id) {
            android.R.id.paste -> {
                onMenuItemClickListener?.apply {
                    onPaste(text.toString())
                }
            }
        }
        return handled;
    }

    var onMenuItemClickListener: OnPasteListener? = null;

    interface OnPasteListener {
        fun onPaste(text: String)
    }

}
