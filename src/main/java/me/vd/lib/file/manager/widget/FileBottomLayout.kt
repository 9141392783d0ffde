/*
 * Builds a horizontal bar of move, share and delete buttons from an inflated layout and forwards
 * each tap to one OnItemClickListener. The init block inflates the layout and binds the row
 * clicks. Then, only when XML attributes are present, it applies the text, icon and visibility
 * attributes to the three buttons. The listener can be set or replaced at any time, because each
 * click reads the field when it happens.
 */
package me.vd.lib.file.manager.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import me.vd.lib.file.manager.R

class FileBottomLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
    ,defStyleAttr: Int = 0
) : LinearLayout(context, attrs,defStyleAttr) {
    /**
     * Null until setOnItemClickListener is called, and every click handler null-checks it, so taps
     * before then, or after passing null, do nothing.
     */
    private var mOnItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onMoveFileClick()
        fun onShareFileClick()
        fun onDeleteFileClick()
    }

    /**
     * Gives empty bodies for all three callbacks, so a subclass overrides only the actions it
     * handles.
     */
    abstract class SimpleItemClickListener : OnItemClickListener {
        override fun onMoveFileClick() {

        }
        override fun onShareFileClick() {

        }
        override fun onDeleteFileClick() {

        }
    }

    init {
        orientation = HORIZONTAL
        LayoutInflater.from(getContext()).inflate(R.layout.lib_file_manager_layout_bottom_fun, this, true)
        // Clicks are bound on the whole button rows, not on the inner icon or label, so a tap
        // anywhere in a row reaches the listener.
        findViewById<LinearLayout>(R.id.ll_move_file).setOnClickListener { mOnItemClickListener?.onMoveFileClick() }
        findViewById<LinearLayout>(R.id.ll_share).setOnClickListener { mOnItemClickListener?.onShareFileClick() }
        findViewById<LinearLayout>(R.id.ll_delete).setOnClickListener { mOnItemClickListener?.onDeleteFileClick() }
        // Styling runs only when the view comes from XML; a view built in code with null attrs
        // keeps the inflated layout's texts, icons and visibility as they are.
        attrs?.apply {
            val typedArray = context.obtainStyledAttributes(this, R.styleable.LibFileManagerFileBottomLayout)
            val moveFileBtnTxt = typedArray.getString(R.styleable.LibFileManagerFileBottomLayout_moveFileBtnTxt)
            val shareFileBtnTxt = typedArray.getString(R.styleable.LibFileManagerFileBottomLayout_shareFileBtnTxt)
            val deleteFileBtnTxt = typedArray.getString(R.styleable.LibFileManagerFileBottomLayout_deleteFileBtnTxt)
            val moveFileBtnImg = typedArray.getDrawable(R.styleable.LibFileManagerFileBottomLayout_moveFileBtnImg)
            val shareFileBtnImg = typedArray.getDrawable(R.styleable.LibFileManagerFileBottomLayout_shareFileBtnImg)
            val deleteFileBtnImg = typedArray.getDrawable(R.styleable.LibFileManagerFileBottomLayout_deleteFileBtnImg)
            // Each visibility flag defaults to true, so a button is hidden only when its attribute
            // is explicitly false.
            val moveFileBtnVisible =
                typedArray.getBoolean(R.styleable.LibFileManagerFileBottomLayout_moveFileBtnVisible, true)
            val shareFileBtnVisible =
                typedArray.getBoolean(R.styleable.LibFileManagerFileBottomLayout_shareFileBtnVisible, true)
            val deleteFileBtnVisible =
                typedArray.getBoolean(R.styleable.LibFileManagerFileBottomLayout_deleteFileBtnVisible, true)
            // An unset text attribute yields null, which keeps the text the layout gave the
            // button.
            findViewById<TextView>(R.id.tv_move_file).apply { text = moveFileBtnTxt ?: text }
            findViewById<TextView>(R.id.tv_share).apply { text = shareFileBtnTxt ?: text }
            findViewById<TextView>(R.id.tv_delete).apply { text = deleteFileBtnTxt ?: text }
            context.resources.getDrawable(R.mipmap.lib_file_manager_icon_lock)
            findViewById<ImageView>(R.id.img_move_file).apply {
                // The icon is set as the view's background; without a custom drawable the
                // library's own mipmap is used, for example the lock icon for move.
                background = moveFileBtnImg ?: ContextCompat
                    .getDrawable(context, R.mipmap.lib_file_manager_icon_lock)
            }
            findViewById<ImageView>(R.id.img_share).apply {
                background = shareFileBtnImg ?: ContextCompat
                    .getDrawable(context, R.mipmap.lib_file_manager_icon_share)
            }

            findViewById<ImageView>(R.id.img_delete).apply {
                background = deleteFileBtnImg ?: ContextCompat
                    .getDrawable(context, R.mipmap.lib_file_manager_icon_delete)
            }
            // GONE removes the whole row from layout rather than leaving an empty gap.
            if (!moveFileBtnVisible) {
                findViewById<LinearLayout>(R.id.ll_move_file).visibility = View.GONE
            }
            if (!shareFileBtnVisible) {
                findViewById<LinearLayout>(R.id.ll_share).visibility = View.GONE
            }
            if (!deleteFileBtnVisible) {
                findViewById<LinearLayout>(R.id.ll_delete).visibility = View.GONE
            }
        }
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        mOnItemClickListener = listener
    }

    /**
     * Needs the view to already carry LinearLayout.LayoutParams, so it must sit inside a
     * LinearLayout parent or the cast throws; requestLayout makes the new margin take effect.
     */
    fun setBottomMargin(bottomMargin: Int) {
        val layoutParams = layoutParams as LinearLayout.LayoutParams
        layoutParams.bottomMargin = bottomMargin
        requestLayout()
    }


}
