/*
 * Search input widget wrapping an edit text and a clear button inflated from a layout. A text
 * watcher shows the clear button only while the text is non-blank, and forwards the text to a
 * listener while the field has focus. Callers read trimmed text, set text, attach an editor action
 * handler and request focus.
 */
package me.vd.lib.browser.widget

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import me.vd.lib.browser.R

class WebBrowserInputEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private lateinit var etInput: EditText
    private lateinit var ivClose: ImageView
    var inputEditTextListener: InputEditTextListener? = null
    var onTextChangeListener: OnTextChangeListener? = null

    init {
        val root = inflate(context, R.layout.lib_web_view_input_edittext, this)
        etInput = root.findViewById(R.id.etInput)
        ivClose = root.findViewById(R.id.ivClose)
        // The close listener gets the text before it is cleared; clearing then fires the watcher,
        // which hides the button.
        ivClose.setOnClickListener {
            inputEditTextListener?.onCloseClick(etInput.text.toString())
            etInput.setText("")
        }
        etInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                if (!editable.toString().isBlank()) ivClose.visibility = View.VISIBLE
                else ivClose.visibility = View.GONE
                // The focus check skips forwarding changes made while the field is unfocused, such
                // as a setText call from code at that time.
                if (etInput.isFocused) onTextChangeListener?.onTextAfterChange(editable.toString())
            }
        })
    }

    /**
     * Trimmed, so surrounding whitespace never reaches callers; setText stores text untrimmed.
     */
    val text: String
        get() = etInput.text.toString().trim()

    fun setText(text: String) {
        etInput.setText(text)
    }

    fun setActionSearchListener(listener: TextView.OnEditorActionListener?) {
        etInput.setOnEditorActionListener(listener)
    }

    fun requestEtinputFocus() {
        etInput.requestFocus()
    }

    interface InputEditTextListener {
        fun onCloseClick(clearText: String)
    }

    interface OnTextChangeListener {
        /**
         * 文本输入后
         */
        fun onTextAfterChange(txt: String)
    }
}
