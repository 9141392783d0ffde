/*
 * Shows the private folder's file list, lets the user switch a multi-select edit mode on and off,
 * and asks for the PIN again after the app has been in the background. onCreate sets up the views,
 * enters private mode and registers this screen for lifecycle callbacks of every activity in the
 * app. onResume reloads the list off the main thread. The started/stopped counter and needPinCheck
 * are shared between those callbacks: a stop that brings the count to -1 arms the check, and the
 * next start of any activity opens the PIN screen. finishSession and onNewIntent together close a
 * running instance from elsewhere.
 */
package me.vd.lib.file.manager.ui.activity

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.vd.lib.file.manager.R
import me.vd.lib.file.manager.eventbus.event.PrivateFolderEditState
import me.vd.lib.file.manager.manager.PrivateFolderManager
import me.vd.lib.file.manager.model.file.privatefolder.PrivateFile
import me.vd.lib.file.manager.ui.BaseActivity
import me.vd.lib.file.manager.ui.adapter.PrivateFileAdapter
import me.vd.lib.file.manager.widget.popupWindow.PrivateFolderMenuPopup
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.glog.GLog
import me.vd.lib.service.loader.ServiceLoader

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class PrivateFolderActivity : BaseActivity(), Application.ActivityLifecycleCallbacks {

    /**
     * Set when the app-wide counter drops to -1 outside a configuration change; the next
     * onActivityStarted consumes it and always resets it, opening the PIN screen if it was set.
     */
    private var needPinCheck = false

    /**
     * Worked example: opened from another activity, this screen's own start takes the count from 0
     * to 1, and the opener's stop, if it stops, brings it back to 0; pressing Home then stops this
     * screen and gives -1.
     */
    private var startedCount = 0

    /**
     * Whether multi-select is shown; changeEditState flips it, while openEdit and closeEdit set it
     * outright.
     */
    private var editing = false

    companion object {

        // What a screen destroyed without finishing hands to the one rebuilt in its place: its
        // count and pending PIN check, which is set unless a configuration change destroyed it.
        private var handover: Pair<Int, Boolean>? = null

        @JvmStatic
        fun start(context: Context) {
            // Launches the screen only when checkEnterPrivateModel returns false; it is onCreate
            // that calls enterPrivateModel.
            if (!PrivateFolderManager.getInstant().checkEnterPrivateModel()) {
                val intent = Intent(context, PrivateFolderActivity::class.java)
                context.startActivity(intent)
            }
        }

        /**
         * Closes an open instance: the flags bring the existing one to the top and hand the intent
         * to its onNewIntent, which finishes on the finish_session extra. Nothing happens when
         * checkEnterPrivateModel returns false.
         */
        fun finishSession(activity: Activity){
            if(PrivateFolderManager.getInstant().checkEnterPrivateModel()){
                val intent = Intent(activity, PrivateFolderActivity::class.java)
                //FLAG_ACTIVITY_SINGLE_TOP ->用于防止同一个 Activity 在同一个任务中被启动多个实例 确保 Activity 在请求启动的时候，启动的 Activity 在栈顶，就不会启动一个新的 Activity 实例，而是使用该已存在的实例 如果存在的 Activity 在栈顶，而有新的请求用该启动这个新的 Activity ，则会调用该 Activity 实例的  onNewIntent() 方法。 如果存在的 Activity 不在栈顶，即使在栈中存在该 Activity 实例，但是栈顶依然会创建一个新的 Activity 实例。
                //FLAG_ACTIVITY_CLEAR_TOP  ->用于A启动B，若在栈中找到B的某个实例，则将B的隔离的所有的Activity出栈直到找到该实例为止。当FLAG_ACTIVITY_CLEAR_TOP和FLAG_ACTIVITY_SINGLE_TOP一块使用的时候,如果B的某个实例恰好在栈顶的时候，那样的话B的这个实例不会被创建新的。而是这个实例接收到一个新的Intent对象，onNewIntent方法被回调。
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra("finish_session",true)
                activity.startActivity(intent)
            }
        }
    }

    private lateinit var fileAdapter: PrivateFileAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        setContentView(R.layout.lib_file_manager_activity_private_folder)
        ServiceLoader.load(IDataTracker::class.java)?.logEvent("pricacypage_exposure", null)
        findViewById<TextView>(R.id.tv_title).text = getString(R.string.private_folder)
        findViewById<TextView>(R.id.btn_title_menu).visibility = View.GONE
        findViewById<ImageView>(R.id.iv_title_menu).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.iv_title_menu).setImageResource(R.mipmap.lib_file_manager_icon_menu_more)
        findViewById<TextView>(R.id.tv_file_empty).text = getString(R.string.private_folder_file_empty)
        findViewById<TextView>(R.id.tv_file_empty_download).visibility = View.GONE
        // Starts empty and is filled by setData on resume; it must be assigned before
        // initEditState, because closeEdit calls into the adapter.
        fileAdapter = PrivateFileAdapter(listOf(), this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = fileAdapter
        initEditState()
        //添加文件
        findViewById<ImageView>(R.id.iv_add_new_file).setOnClickListener {
            ServiceLoader.load(IDataTracker::class.java)?.logEvent("privacyfolder_addfile", null)
            AddPrivateFileActivity.start(this)
        }
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.iv_title_menu).setOnClickListener {
            PrivateFolderMenuPopup(this).show(it)
        }
        //关闭多选
        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            closeEdit()
        }
        findViewById<LinearLayout>(R.id.ll_select_all).setOnClickListener {
            // Flips the adapter's current state, so a tap when all are selected clears them all
            // and otherwise selects all; the icon and the adapter get the same value.
            val isAllSelected = fileAdapter.isAllSelected()
            changeSelectAllBtnUI(isAllSelected.not())
            fileAdapter.changeSelectedState(isAllSelected.not())
        }
        findViewById<LinearLayout>(R.id.ll_remove_private_file).setOnClickListener {
            Toast.makeText(this, "移出隐私文件", Toast.LENGTH_SHORT).show()
        }
        //删除
        findViewById<LinearLayout>(R.id.ll_delete).setOnClickListener {
            Toast.makeText(this, "删除", Toast.LENGTH_SHORT).show()
        }

        PrivateFolderManager.getInstant().enterPrivateModel()
        // Only a recreated screen (savedInstanceState not null) takes over the handover, and
        // clearing it afterwards makes a later fresh start begin at zero with no pending check.
        if (savedInstanceState != null) handover?.let { startedCount = it.first; needPinCheck = it.second }
        handover = null
        // Registered while onCreate runs, before this screen's own onStart, so that start is
        // counted too.
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Only the finish_session extra sent by finishSession finishes the screen; other intents
        // are ignored.
        if(intent?.getBooleanExtra("finish_session",false) == true){
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so files added from the add screen show up when it returns
        // here.
        launch {
            setData()
        }
    }



    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // When finishing, finish() has already left private mode and unregistered. Otherwise it
        // happens here, since the rebuilt screen enters and registers again in its own onCreate.
        if (!isFinishing) {
            handover = Pair(startedCount, needPinCheck || !isChangingConfigurations)
            PrivateFolderManager.getInstant().leavePrivateModel()
            application.unregisterActivityLifecycleCallbacks(this)
        }
    }

    override fun finish() {
        super.finish()
        // Leaving private mode and dropping the lifecycle callbacks happen here when finish is
        // called; onDestroy does the same only when the activity is destroyed without finishing.
        PrivateFolderManager.getInstant().leavePrivateModel()
        application.unregisterActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity?) {
        if (needPinCheck) {
            // The PIN screen is opened from whichever activity starts first after the counter
            // reached -1.
            InputPinCodeActivity.start(activity!!)
        }
        needPinCheck = false
        startedCount++
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        // This counts starts and stops of every activity in the app, not only this one. The
        // counter begins at zero when the callbacks are registered in onCreate, or at the handed
        // over count in a screen rebuilt in place of one destroyed without finishing.
        startedCount--
        if (startedCount == -1 && !activity.isChangingConfigurations) {
            needPinCheck = true
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    fun initEditState() {
        closeEdit()
    }

    // ----------------------------------------编辑状态--------------------------------------

    @Subscribe
    fun changeEditState(event: PrivateFolderEditState) {
        // Each event toggles the mode; openEdit or closeEdit then updates the header, the bars and
        // the adapter.
        editing = editing.not()
        if (editing) {
            openEdit()
        } else {
            closeEdit()
        }
        fileAdapter.changeEditState(editing)
    }

    fun openEdit() {
        editing = true
        findViewById<LinearLayout>(R.id.ll_private_folder_layout_header).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_file_title_bar_select).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ll_private_folder_bottom).visibility = View.VISIBLE
        fileAdapter.changeEditState(editing)
    }

    fun closeEdit() {
        editing = false
        findViewById<LinearLayout>(R.id.ll_private_folder_layout_header).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ll_file_title_bar_select).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_private_folder_bottom).visibility = View.GONE
        fileAdapter.changeEditState(editing)
    }


    private fun changeSelectAllBtnUI(isSelected: Boolean) {
        // true shows the all-selected icon, false the unselected one.
        val resId = when (isSelected) {
            true -> {
                R.mipmap.lib_file_manager_select_all
            }
            false -> {
                R.mipmap.private_file_folder_unselect_all
            }
        }

        findViewById<ImageView>(R.id.iv_select_all).setImageResource(resId)

    }

    private suspend fun setData() {
        val list = ArrayList<PrivateFile>()
        // do sth on IO
        withContext(Dispatchers.IO){
            try {
                // A failure is only logged; the list stays empty, so the empty view is shown.
                list.addAll(PrivateFolderManager.getInstant().getPrivateFiles())
            } catch (e: Exception) {
                GLog.e(e.message)
            }
        }
        // do sth on Main
        withContext(Dispatchers.Main){
            // Replaces the adapter contents rather than appending, so repeated resumes don't
            // duplicate rows.
            fileAdapter.clear()
            fileAdapter.addAll(list)
            if (list.isEmpty()){
                findViewById<LinearLayout>(R.id.vgEmpty).visibility = View.VISIBLE
            }else{
                findViewById<LinearLayout>(R.id.vgEmpty).visibility = View.GONE
            }
        }
    }

}
