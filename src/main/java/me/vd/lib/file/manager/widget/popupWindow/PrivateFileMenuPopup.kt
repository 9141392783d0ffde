/*
 * Shows a small menu for one private file, anchored to a view, with two actions: moving the file
 * out of the private folder, or deleting it after a confirmation dialog. The caller sets
 * privateFile and onFileMoveListener, then calls show(anchor). Each menu tap runs its action and
 * then dismisses the popup. Both actions call PrivateFolderManager on the IO dispatcher in a
 * GlobalScope coroutine, then report the file to the listener on the main thread.
 */
package me.vd.lib.file.manager.widget.popupWindow

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.vd.lib.file.manager.R
import me.vd.lib.file.manager.manager.PrivateFolderManager
import me.vd.lib.file.manager.model.file.privatefolder.PrivateFile
import me.vd.lib.file.manager.widget.dialog.setColors
import me.vd.lib.log.glog.GLog
import me.dt.util.screen.ScreenUtils

class PrivateFileMenuPopup(context: Context) : PopupWindow(context) {


    private val hostContext: Context = context
    /**
     * Read at tap time by both actions; when it is null, move does nothing and confirming delete
     * only closes the dialog.
     */
    var privateFile: PrivateFile? = null
    /**
     * Called on the main thread once the manager call has finished.
     */
    var onFileMoveListener: OnFileMoveListener? = null

    /**
     * Natural height of the inflated menu, measured once in init and used by show() to choose
     * placement.
     */
    private var contentHeight: Int = 0

    /**
     * Runs the action for the tapped item, then dismisses the popup for any tap, so the delete
     * dialog outlives the popup.
     */
    private val clickListener = View.OnClickListener { view ->
        when(view.id) {
            R.id.fl_move -> {
                moveToNormalFile()
            }
            R.id.fl_delete -> {
                showDeleteTip()
            }
        }
        dismiss()
    }

    init {
        contentView = LayoutInflater.from(hostContext).inflate(R.layout.lib_file_manager_popup_window_private_file_menu,null)
        // Measuring with 0 specs (UNSPECIFIED) yields the content's own wrap-content size before
        // the popup is ever shown.
        contentView.measure(0,0)
        contentHeight = contentView.measuredHeight
        // Calling setOnMenuItemClickListener again later replaces clickListener, dropping its
        // move, delete and auto-dismiss behaviour.
        setOnMenuItemClickListener(clickListener)
        width = WindowManager.LayoutParams.WRAP_CONTENT
        height = WindowManager.LayoutParams.WRAP_CONTENT
        setOutsideTouchable(true)
        // Focusable together with outside-touchable lets a tap outside the popup dismiss it.
        isFocusable = true
        setBackgroundDrawable(null)
    }

    fun getContext(): Context {
        return this.hostContext
    }

    fun setOnMenuItemClickListener(onClickListener: View.OnClickListener) {
        contentView.findViewById<View>(R.id.fl_move).setOnClickListener(onClickListener)
        contentView.findViewById<View>(R.id.fl_delete).setOnClickListener(onClickListener)
    }


    fun show(view: View) {
        //获取需要在其上方显示的控件的位置信息 (左上角坐标)
        val locations = intArrayOf(0,0)
        //获取在整个屏幕内的绝对坐标
        view.getLocationOnScreen(locations)
        val screenHeight = ScreenUtils.getScreenHeight(hostContext)
        GLog.d("location[0] = ${locations[0]}  location[1] =${ locations[1]}")
        // Compares the space from the anchor's top to the screen bottom with the menu height; e.g.
        // screen 2000, anchor top 1900, anchor height 100, menu 300: 100 < 300, so y = 1900 + 200
        // - 300 = 1800.
        if(screenHeight - locations[1] < contentHeight) {
            showAtLocation(view,Gravity.NO_GRAVITY,locations[0],locations[1] + 2*view.height - contentHeight)
        } else {
            // Enough room: y is one anchor height above the anchor's top, e.g. top 500 and height
            // 100 give y = 400.
            showAtLocation(view,Gravity.NO_GRAVITY,locations[0],locations[1] - view.height)
        }
    }

    //将私有文件移出私有文件夹
    private fun moveToNormalFile() {
        // Captured once so the null check and the coroutine use the same file.
        val file = privateFile
        if(file != null) {
            // GlobalScope is not tied to the popup, so the move still completes and notifies the
            // listener after the popup is dismissed.
            GlobalScope.launch {
                withContext(Dispatchers.IO) {
                    PrivateFolderManager.getInstant().movePrivateFileToNormal(file)
                }
                withContext(Dispatchers.Main) {
                    // The file captured before launch is the one reported, even if privateFile
                    // changes meanwhile.
                    onFileMoveListener?.onFileMovedToNormal(file)
                }
            }

        }
    }

    /**
     * Opened from the menu tap just before the popup dismisses itself; confirming reads
     * privateFile when the button is pressed, not when the dialog opens.
     */
    private fun showDeleteTip() {
        val dialog = AlertDialog.Builder(hostContext, R.style.lib_file_manager_AlertDialogButtonAppearance)
            .setTitle(hostContext.getString(R.string.title_dialog_warning))
            .setMessage(hostContext.getString(R.string.tip_delete_file))
            .setPositiveButton(hostContext.getString(R.string.delete),DeleteConfirmListener(this))
            .setNegativeButton(hostContext.getString(R.string.cancel), DismissDialogListener)
            .create()
        dialog.show()
        // Applied after show(), since an AlertDialog creates its button views only when first
        // shown.
        dialog.setColors(
            ContextCompat.getColor(hostContext,R.color.color_999999),
            ContextCompat.getColor(hostContext,R.color.color_FF774D),
            ContextCompat.getColor(hostContext,R.color.color_999999))
    }

    /**
     * Stateless, so one shared instance serves every dialog's negative button.
     */
    private object DismissDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
        }
    }

    /**
     * Keeps the popup so its privateFile and listener are read at the moment delete is confirmed.
     */
    private class DeleteConfirmListener(private val popup: PrivateFileMenuPopup) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface?, which: Int) {
            val file = popup.privateFile
            if(file == null) {
                dialog?.dismiss()
            } else {
                GlobalScope.launch {
                    withContext(Dispatchers.IO) {
                        PrivateFolderManager.getInstant().deletePrivateFile(file)
                    }
                    withContext(Dispatchers.Main) {
                        popup.onFileMoveListener?.onFileDelete(file)
                        // The dialog stays open until the deletion has finished and the listener
                        // has been told.
                        dialog?.dismiss()
                    }
                }
            }
        }

    }

    /**
     * Both callbacks receive the file that was acted on and are invoked on the main thread.
     */
    interface OnFileMoveListener {
        fun onFileDelete(file: PrivateFile)
        fun onFileMovedToNormal(file: PrivateFile)
    }
}
