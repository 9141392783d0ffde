/*
 * Hosts the picker that moves chosen media into the private folder. onCreate attaches an
 * AddPrivateFragment whose finish callback runs addPrivateFiles. That reads the current selection
 * from MediaManager and hands the paths to PrivateFolderManager on an IO thread. It then shows a
 * confirmation dialog on the main thread. The change event is posted and the screen closed only
 * after the user acknowledges that dialog.
 */
package me.vd.lib.file.manager.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.vd.lib.file.manager.R
import me.vd.lib.file.manager.eventbus.event.EventType
import me.vd.lib.file.manager.eventbus.event.PrivateFolderDataChangeEvent
import me.vd.lib.file.manager.manager.MediaManager
import me.vd.lib.file.manager.manager.PrivateFolderManager
import me.vd.lib.file.manager.ui.BaseActivity
import me.vd.lib.file.manager.ui.fragment.AddPrivateFragment
import me.vd.lib.file.manager.ui.fragment.FileListFragment
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.service.loader.ServiceLoader
import org.greenrobot.eventbus.EventBus

class AddPrivateFileActivity : BaseActivity() {

    companion object {
        @JvmStatic
        fun start(context: Context) {
            // Plain launch with no extras: the files to add come from MediaManager's selection,
            // not from the Intent.
            context.startActivity(Intent(context, AddPrivateFileActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lib_file_manager_activity_add_private_file)

        // After a recreation the restored fragment is reused and only given the listener again.
        val restored = supportFragmentManager.findFragmentById(R.id.fl_container) as? AddPrivateFragment
        val fragment = (restored ?: AddPrivateFragment()).apply {
            onFileSelectFinishListener = (object : FileListFragment.OnFileSelectFinishListener {
                override fun onSelectFileFinish() {
                    addPrivateFiles()
                }
            })
        }
        // Returning here keeps a second copy of the fragment from being added over the restored
        // one, which already sits in fl_container.
        if (restored != null) return
        supportFragmentManager.beginTransaction().apply {
            add(R.id.fl_container, fragment)
            // commitAllowingStateLoss avoids a crash if onCreate runs after state is saved.
            show(fragment)
        }.commitAllowingStateLoss()
    }

    private fun addPrivateFiles(){
        launch {
            // The selection is read once, and the same list is both stored and counted, so the
            // number in the dialog matches what was passed to PrivateFolderManager.
            val selectFilePathList = MediaManager.getInstance().getSelectMediaFiles()
            withContext(Dispatchers.IO) {
                PrivateFolderManager.getInstant().addPrivateFiles(selectFilePathList)
            }
            // The dialog is built only after the IO work has returned, and on the main thread
            // because it creates views.
            withContext(Dispatchers.Main) {
                showAddSuccessDialog(selectFilePathList.size)
            }
        }
    }

    private fun showAddSuccessDialog(count: Int){
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.private_folder_add_file_success, count))
            .setPositiveButton(getString(R.string.private_folder_got_it)) { di, which ->
                //日志：用户成功加入私密文件
                ServiceLoader.load(IDataTracker::class.java)?.run {
                    logEvent("privacyfolder_addfile_success", null)
                }
                //通知界面更新
                EventBus.getDefault().post(PrivateFolderDataChangeEvent(eventType = EventType.MOVE))
                di?.dismiss()
                finish()
            }
            .create()
            .show()
    }
}
