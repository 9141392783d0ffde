/*
 * Wraps an inflated text field and a clear icon in one FrameLayout. Typing shows or hides the
 * icon. Tapping the icon notifies the listener and then empties the field. Callers read trimmed
 * text, set text and attach an editor-action handler through thin pass-through methods.
 */
package video.downloaderbrowser.app.widget

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import video.downloaderbrowser.app.R

class InputEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {
    private val editText: EditText;
    private val closeView: ImageView

    init {
        val view = View.inflate(context, R.layout.view_input_edittext, this)
        editText = view.findViewById(vid.videodownloader.free.R.id.etInput)
        closeView = view.findViewById(vid.videodownloader.free.R.id.ivClose);
        // The listener's onClear runs before the field is emptied, so it can still read the old
        // text through getText.
        closeView.setOnClickListener {
            inputEditTextListener?.apply {
                onClear()
            }
            // Emptying the field fires afterTextChanged, which hides the clear icon again.
            editText.setText("")

        }
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Whitespace-only text counts as empty and hides the icon with GONE, so the icon
                // takes no layout space.
                if (s.toString().isNotBlank()) {
                    closeView.visibility = View.VISIBLE
                } else {
                    closeView.visibility = View.GONE
                }
            }
        })
    }

    fun getText(): String {
        // The result is trimmed, so " abc " returns "abc" and whitespace-only input returns an
        // empty string.
        return editText.text.toString().trim();
    }

    fun setText(text: String) {
        editText.setText(text);
    }

    fun setActionSearchListener(l: TextView.OnEditorActionListener) {
        editText.setOnEditorActionListener(l);
    }

    /**
     * While this is null, tapping the icon only empties the field.
     */
    var inputEditTextListener: OnClearListener? = null

    public interface OnClearListener {
        fun onClear()
    }
}
