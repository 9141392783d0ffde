/*
 * Hosts the file list screen and holds it back until storage permission is granted. The starter
 * sets up the shared context holder, the file API client and MMKV, and only then launches the
 * activity. onCreate asks for permission. Each onResume adds or shows the list only once the check
 * passes, so coming back from the permission screen is what first shows it.
 */
package me.vd.lib.file.manager

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import me.dt.libbase.mmkv.MmkvHelper
import me.vd.lib.file.manager.manager.MediaManager
import me.vd.lib.file.manager.network.api.FileApiManager
import me.vd.lib.file.manager.permission.PermissionHelper
import me.vd.lib.file.manager.ui.BaseActivity
import me.vd.lib.file.manager.ui.fragment.CommonFileListFragment
import me.vd.lib.file.manager.ui.fragment.FileListFragment

/**
 * 演示如何打开文件管理
 */
class MainActivity : BaseActivity() {

    companion object {
        fun startActivity(context: Context) {
            // The application context is stored rather than the caller's, so the holder does not
            // keep an activity alive.
            ContextRef.getInstance().context = context.applicationContext
            ContextRef.getInstance().versionString = ""
            //TODO
            //替换为自己项目服务器的URL,需要以/结尾
            //替换为自己项目服务器的APP_ID
            FileApiManager.getInstance().init("http://api.example:9230/vu/", 0L)
            MmkvHelper.init()
            MmkvHelper.setup(context.applicationContext)
            context.startActivity(Intent(context, MainActivity::class.java))
        }
    }

    private var fileListFragment: FileListFragment? = null

    private var lastBackPressTime = 0L


    private val permissionHelper = PermissionHelper()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lib_file_manager_file_manager_activity_main)
        if (savedInstanceState != null) {
            val fm = supportFragmentManager
            // After recreation the fragment manager has already restored the tagged fragment, so
            // reusing it stops onResume from adding a second copy.
            fileListFragment = fm.findFragmentByTag("TAG_MAIN_FILE") as? FileListFragment
        }
        permissionHelper.requestPermission(this)
    }


    override fun onResume() {
        super.onResume()
        if (!permissionHelper.checkPermission(this))
            return
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        var fragment = fileListFragment
        // On the first pass the fragment is added under the tag; later resumes only show the
        // existing one.
        if (fragment == null) {
            fragment = CommonFileListFragment()
            this.fileListFragment = fragment
            ft.add(R.id.vgContainer, fragment, "TAG_MAIN_FILE")
        } else {
            ft.show(fragment)
        }

        // Allows the commit even after instance state has been saved, where a plain commit would
        // throw.
        ft.commitAllowingStateLoss()
        permissionHelper.onDestroy()
    }

    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        // Two presses less than 2000 ms apart close the screen: presses at 10,000 and 11,500 ms
        // differ by 1,500, so it finishes. A press at 12,500 ms instead only records the new time.
        // Super is never called, so a single press does nothing.
        if (System.currentTimeMillis() - lastBackPressTime < 2000L) {
            finish()
            return
        }
        lastBackPressTime = System.currentTimeMillis()
    }

    override fun onDestroy() {
        MediaManager.getInstance().onDestroy()
        permissionHelper.onDestroy()
        super.onDestroy()
    }
}
