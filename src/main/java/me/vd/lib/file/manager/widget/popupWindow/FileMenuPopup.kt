/*
 * Shows a popup menu of file actions (rename, share, delete, show path, move to private folder)
 * beside an anchor view, acting on one MediaModel. The init block inflates and measures the menu
 * once, then wires all five items to one listener that logs a tracking event, runs the matching
 * action and dismisses the popup. Callers must set mediaModel before a tap, because share and the
 * rename confirm use it with !!. Moving to the private folder reads the folder password off the
 * main thread. If there is no password, it stores the model in the shared companion field and
 * opens the create-folder screen for a result.
 */
package me.vd.lib.file.manager.widget.popupWindow

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.PopupWindow

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.vd.lib.file.manager.R
import me.vd.lib.file.manager.manager.MediaManager
import me.vd.lib.file.manager.manager.PrivateFolderManager
import me.vd.lib.file.manager.model.file.MediaModel
import me.vd.lib.file.manager.ui.activity.CreatePrivateFolderActivity
import me.vd.lib.file.manager.widget.dialog.setColors
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.glog.GLog
import me.vd.lib.service.loader.ServiceLoader
import me.vd.lib.vdutils.utils.DensityUtils
import me.dt.util.screen.ScreenUtils
import me.dt.util.toast.ToastUtils

class FileMenuPopup(val context: Context) : PopupWindow(context) {

    /**
     * Process-wide, so it outlives any one popup; written only by gotoCreatePrivateFolder, just
     * before the create-folder activity starts.
     */
    companion object {
        /**
         * 当前共享的MediaModel
         */
        var selectMediaModel: MediaModel? = null
    }

    /**
     * The file every action applies to; a null value makes share or the rename confirm throw.
     */
    var mediaModel: MediaModel? = null

    /**
     * Tracking runs before the action, and dismiss() runs after every click, even for an id that
     * no branch matches.
     */
    private val menuClickListener = View.OnClickListener {
        trackEvent(it)
        when (it.id) {
            R.id.vgFileRename -> {
                showRenameDialog()
            }
            R.id.vgFileShare -> {
                MediaManager.instance.repostFile(context, mediaModel!!)
            }
            R.id.vgFileDelete -> {
                showDeleteTip()
            }
            R.id.vgFileDir -> {
                showFileDir()
            }
            R.id.vgMoveToPrivate -> {
                moveToPrivate()
            }
        }
        dismiss()
    }

    /** 菜单内容的测量高度 */
    private var menuHeight = 0
    init {
        // 设置弹窗内容区域
        val contentView = LayoutInflater.from(context).inflate(R.layout.lib_file_manager_popup_window_file_menu, null)

        // Zero specs are UNSPECIFIED, so the measured height is the content's natural height,
        // which show() uses to decide when to flip the menu upward.
        contentView.measure(0, 0)
        menuHeight = contentView.measuredHeight

        // Must be assigned before setOnMenuItemClickListener, which finds the items through
        // contentView.
        this.contentView = contentView;
        setOnMenuItemClickListener(menuClickListener)
        // 设置菜单的宽度
        width = DensityUtils.dip2px(context, 200f)
        // 设置菜单的高度
        height = WindowManager.LayoutParams.WRAP_CONTENT
        // 设置点击外的区域能否被触摸
        isOutsideTouchable = true
        // 设置菜单是否获取焦点
        isFocusable = true
        // 设置弹出窗口的背景
        setBackgroundDrawable(null)
    }

    /** 设置监听器  */
    fun setOnMenuItemClickListener(onClickListener: View.OnClickListener?) {
        // The same listener goes to all five items; passing null clears them all.
        contentView.findViewById<View>(R.id.vgFileRename).setOnClickListener(onClickListener)
        // 分享
        contentView.findViewById<View>(R.id.vgFileShare).setOnClickListener(onClickListener)
        // 移动到隐私
        contentView.findViewById<View>(R.id.vgMoveToPrivate).setOnClickListener(onClickListener)
        // 文件地址
        contentView.findViewById<View>(R.id.vgFileDir).setOnClickListener(onClickListener)
        // 删除
        contentView.findViewById<View>(R.id.vgFileDelete).setOnClickListener(onClickListener)
    }

    /** 在指定view附近显示，下方空间不足时向上偏移  */
    fun show(view: View) {
        // Receives the anchor's top-left corner in screen coordinates.
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val screenHeight = ScreenUtils.getScreenHeight(context)
        GLog.d("location[0] = " + location[0] + "  location[1] =" + location[1])
        // Compares the space from the anchor's top to the screen bottom with the menu height. For
        // example, with a 2000 screen, anchor top 1800, anchor height 100 and menu 400, 200 < 400,
        // so y = 1800 + 200 - 400 = 1600 and the menu ends at the screen bottom.
        if (screenHeight - location[1] < menuHeight) {
            showAtLocation(view, Gravity.NO_GRAVITY, location[0], location[1] + view.height * 2 - menuHeight)
        } else {
            // Enough room: the menu starts one anchor height above the anchor's top, e.g. top 500
            // and height 100 give y = 400.
            showAtLocation(view, Gravity.NO_GRAVITY, location[0], location[1] - view.height)
        }
    }

    private fun gotoCreatePrivateFolder() {
        selectMediaModel = mediaModel
        // The context must be an AppCompatActivity or the cast throws; the result comes back under
        // request code 1002.
        CreatePrivateFolderActivity.startForeResult(context as AppCompatActivity, 1002)
    }

    private fun trackEvent(view: View) {
        // Ids with no branch keep an empty key, and the check below skips logging for them.
        var valueKey = ""
        when (view.id) {
            R.id.vgFileRename -> {
                valueKey = "file_rename"
            }
            R.id.vgFileShare -> {
                valueKey = "file_share"
            }
            R.id.vgFileDelete -> {
                valueKey = "file_delete"
            }
            R.id.vgFileDir -> {
                valueKey = "file_address"
            }
            R.id.vgMoveToPrivate -> {
                valueKey = "file_movetoprivacy"

            }
        }
        if (valueKey.isNotEmpty()) {
            // If no tracker service loads, the safe call skips the event.
            ServiceLoader.load(IDataTracker::class.java)?.logEvent(valueKey, null)

        }
    }

    /**
     * Does nothing when no model is set; the input starts filled with the current name.
     */
    private fun showRenameDialog() {
        if (mediaModel != null) {
            val inputLayout = LayoutInflater.from(context).inflate(R.layout.lib_file_manager_dialog_input, null)
            val editText: EditText = inputLayout.findViewById(R.id.etInput)
            editText.setText(mediaModel!!.mediaName)
            // On the positive button, the typed text is passed as the new name exactly as entered.
            val dialog: AlertDialog =
                    AlertDialog.Builder(context, R.style.lib_file_manager_AlertDialogButtonAppearance)
                        .setTitle(context.getString(R.string.title_dialog_input))
                        .setView(inputLayout)
                        .setNegativeButton(context.getString(R.string.no)) { dialog, _ ->
                            dialog?.dismiss()
                        }.setPositiveButton(context.getString(R.string.yes)) { dialog, _ ->
                            MediaManager.instance.renameMediaModel(mediaModel!!, editText.text.toString())
                            dialog?.dismiss()
                        }
                        .create()

            dialog.show()
        }

    }

    private fun showDeleteTip() {
        val alertDialog = AlertDialog.Builder(context, R.style.lib_file_manager_AlertDialogButtonAppearance)
            .setTitle(context.getString(R.string.title_dialog_warning))
            .setMessage(context.getString(R.string.tip_delete_file))
            .setPositiveButton(context.getString(R.string.confirm)) { dialog, _ ->
                if (mediaModel != null) {
                    // mediaModel is checked when confirm is pressed, not when the dialog opens;
                    // the null second argument is passed through as is.
                    MediaManager.instance.deleteMediaModel(mediaModel!!, null)
                }
                dialog?.dismiss()
            }
            .setNegativeButton(context.getString(R.string.cancel)) { dialog, which ->
                dialog?.dismiss()
            }
            .create()
        alertDialog.show()
        // Colors are applied after show(), once the dialog's views exist.
        alertDialog.setColors(
            ContextCompat.getColor(context, R.color.color_999999),
            ContextCompat.getColor(context, R.color.color_FF774D),
            ContextCompat.getColor(context, R.color.color_999999)
        )
    }

    private fun showFileDir() {
        val dialog = AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.private_folder_file_dir_dialog_title))
            .setMessage(mediaModel?.mediaLocalPath)
            .setPositiveButton(context.getString(R.string.copy)) { dialog, which ->
                val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Copies the local path as plain text; if the path is null, the clip holds null
                // text.
                val clipData = ClipData.newPlainText("Label", mediaModel?.mediaLocalPath)
                clipboardManager.setPrimaryClip(clipData)
                dialog?.dismiss()
            }
            .setNegativeButton(context.getString(R.string.private_folder_determine)) { dialog, which ->
                dialog?.dismiss()
            }.create()
        dialog.show()

        dialog.setColors(
            ContextCompat.getColor(context, R.color.color_999999),
            ContextCompat.getColor(context, R.color.color_FF774D),
            ContextCompat.getColor(context, R.color.color_999999)
        )
    }

    private fun moveToPrivate() {
        if (mediaModel?.mediaLocalPath != null) {
            // The coroutine is not tied to the popup, so it keeps running after dismiss() closes
            // the menu right after this call.
            GlobalScope.launch {
                var password = ""
                withContext(Dispatchers.IO) {
                    try {
                        // A failed read is only logged, and password stays empty, so the
                        // create-folder flow runs next.
                        password = PrivateFolderManager.instant.getPrivateFolderPassword()
                    } catch (e: Exception) {
                        GLog.d(e.message)
                    }
                }
                if (password.isEmpty()) {
                    withContext(Dispatchers.Main) {
                        // The activity is started on the main thread, and the launch ends without
                        // adding the file.
                        gotoCreatePrivateFolder()
                    }
                    return@launch
                }
                // The file is added on the IO dispatcher; a non-null result counts as success.
                val result = withContext(Dispatchers.IO) { PrivateFolderManager.instant.addPrivateFile(mediaModel!!) }

                withContext(Dispatchers.Main) {
                    // Toasts run on Main, using a context the coroutine keeps after the popup is
                    // gone.
                    if (result != null) {
                        ToastUtils.showMsg(
                            context,
                            context.getString(R.string.private_folder_file_lock_success_tip)
                        )
                    } else {
                        ToastUtils.showMsg(
                            context,
                            context.getString(R.string.private_folder_file_lock_failed_tip)
                        )
                    }
                }
            }
        }
    }


}
