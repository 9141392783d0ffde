/*
 * Draws the trailing control of a file row as either a more button or a checkbox, and keeps the
 * check state in checked. One shared click listener dispatches by view id. The more button goes to
 * menuListener, while the checkbox toggles the state and reports it to onCheckStateChangeListener;
 * both calls pass the current mediaModel.
 */
package me.vd.lib.file.manager.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import me.vd.lib.file.manager.R
import me.vd.lib.file.manager.model.file.MediaModel

class FileItemMenuView @JvmOverloads constructor(
    context: Context
    , attrs: AttributeSet? = null
    , defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {

    private var leftIcon: ImageView? = null
    private var rightIcon: ImageView? = null
    private var moreIcon: ImageView? = null
    private var ivCheckBox: ImageView? = null

    /**
     * setCheckedState keeps this flag and the checkbox image in step, so assigning it directly
     * does not change the image.
     */
    var checked = false
    var menuListener: MenuListener? = null
    var onCheckStateChangeListener: OnCheckStateChangeListener? = null
    private val clickListener = object : OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.ivMenuMore -> menuListener?.onClickMore(v,mediaModel)
                R.id.iv_checkbox -> {
                    // A tap toggles first and then reports, so the listener receives the value
                    // after the change.
                    setCheckedState(!checked )
                    if(null != onCheckStateChangeListener){
                        onCheckStateChangeListener?.onCheckChanged(ivCheckBox!!,mediaModel,checked)
                    }
                }
                else -> {

                }
            }
        }
    }

    /**
     * Passed to both listeners as is, so callbacks receive null until the caller assigns it.
     */
    var mediaModel:MediaModel? = null

    var hiddenFileMore = false

    init {
        val root = View.inflate(context, R.layout.lib_file_manager_view_file_item_menu, this)
        moreIcon = root.findViewById(R.id.ivMenuMore)
        ivCheckBox = root.findViewById(R.id.iv_checkbox)

        rightIcon?.setOnClickListener(clickListener)
        leftIcon?.setOnClickListener(clickListener)
        moreIcon?.setOnClickListener(clickListener)
        ivCheckBox?.setOnClickListener(clickListener)
    }




    fun showMenu() {
        moreIcon?.visibility = View.VISIBLE
        ivCheckBox?.visibility = View.GONE
    }

    /**
     * Sets the state without notifying onCheckStateChangeListener, unlike a tap or changeCheck.
     */
    fun showCheckBox(mediaModelSelected: Boolean) {
        moreIcon?.visibility = View.GONE
        ivCheckBox?.visibility = View.VISIBLE
        setCheckedState(mediaModelSelected)
    }

    private fun setCheckedState(checked: Boolean) {
        this.checked = checked
        ivCheckBox!!.setImageResource(if (this.checked) R.mipmap.lib_file_manager_icon_checked else R.mipmap.lib_file_manager_icon_uncheck)
    }


    fun changeCheck() {
        setCheckedState(!checked)
        if(null != onCheckStateChangeListener){
            onCheckStateChangeListener?.onCheckChanged(ivCheckBox!!,mediaModel,checked)
        }
    }

    interface MenuListener {
        fun onClickMore(v: View,mediaModel: MediaModel?)
    }

    interface OnCheckStateChangeListener{
        fun onCheckChanged(v:View,mediaModel: MediaModel?,checked: Boolean)
    }

}
