/*
 * Shows the private folder as three pages (all, video, picture) under tabs, with an edit mode in
 * which files can be selected and then moved back out of the folder or deleted. A
 * PrivateFolderEditState event from the event bus toggles edit mode. openEdit and closeEdit swap
 * the header and add button for the selection bar and bottom actions, and push the flag to the
 * fragment on screen; page switches push it again. The selection itself lives in
 * PrivateFolderManager, which this screen reads for counts and actions and tells when private mode
 * is entered and left. While the screen exists it also counts started activities of the whole
 * application, launches the PIN screen when the app comes back after all of them stopped, and
 * hands that count to a screen rebuilt in its place.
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

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.vd.lib.file.manager.R
import me.vd.lib.file.manager.eventbus.event.EventType
import me.vd.lib.file.manager.eventbus.event.PrivateFolderDataChangeEvent
import me.vd.lib.file.manager.eventbus.event.PrivateFolderEditState
import me.vd.lib.file.manager.manager.PrivateFolderManager
import me.vd.lib.file.manager.model.file.privatefolder.PrivateFile
import me.vd.lib.file.manager.ui.BaseActivity
import me.vd.lib.file.manager.ui.fragment.privatefolder.AllFragment
import me.vd.lib.file.manager.ui.fragment.privatefolder.BasePrivateFragment
import me.vd.lib.file.manager.ui.fragment.privatefolder.PictureFragment
import me.vd.lib.file.manager.ui.fragment.privatefolder.VideoFragment
import me.vd.lib.file.manager.widget.FileBottomLayout
import me.vd.lib.file.manager.widget.popupWindow.PrivateFolderMenuPopup
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.service.loader.ServiceLoader
import me.dt.util.toast.ToastUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class NewPrivateFolderActivity : BaseActivity(), Application.ActivityLifecycleCallbacks {

  /**
   * True while edit mode is on; onPageSelected reads it so a newly shown page matches, and
   * changeEditState flips it.
   */
  private var edit = false

  /**
   * Holds the pages in tab order (0 all, 1 video, 2 picture), matching getPageTitle; the adapter,
   * the page listener and every edit and select-all call index it by the pager's current item.
   */
  private var listFragments = ArrayList<BasePrivateFragment>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.lib_file_manager_activity_private_folder_new)
    EventBus.getDefault().register(this)
    findViewById<TextView>(R.id.tv_title).text = getString(R.string.private_folder)
    findViewById<TextView>(R.id.btn_title_menu).visibility = View.GONE
    findViewById<ImageView>(R.id.iv_title_menu).visibility = View.VISIBLE
    findViewById<ImageView>(R.id.iv_title_menu)
        .setImageResource(R.mipmap.lib_file_manager_icon_menu_more)

    // After recreation the fragment manager has already restored the pages, and the adapter finds
    // them by tag instead of calling getItem, so the restored instances are reused here; new ones
    // would never be shown, and edit calls would reach fragments that are off screen.
    listFragments.add(restoredPage(0) ?: AllFragment())
    listFragments.add(restoredPage(1) ?: VideoFragment())
    listFragments.add(restoredPage(2) ?: PictureFragment())
    findViewById<TabLayout>(R.id.tl_private).setupWithViewPager(findViewById<ViewPager>(R.id.vp_private))
    findViewById<ViewPager>(R.id.vp_private)
        .setAdapter(object : FragmentPagerAdapter(supportFragmentManager) {

          override fun getItem(position: Int): Fragment {
            return listFragments.get(position)
          }

          override fun getCount(): Int {
            return listFragments.size
          }

          override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
              0 -> {
                getString(R.string.all)
              }
              1 -> {
                getString(R.string.video)
              }
              2 -> {
                getString(R.string.picture)
              }
              else -> {
                // Any position past 2 falls back to the "all" title; with three pages it is not
                // reached.
                getString(R.string.all)
              }
            }
          }

        })
    findViewById<ViewPager>(R.id.vp_private)
        .setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
          override fun onPageScrollStateChanged(state: Int) {

          }

          override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
          ) {

          }

          // The selected page gets the current edit flag, and the select-all icon and selected
          // count are refreshed for it.
          override fun onPageSelected(position: Int) {
            listFragments.get(position).changeEditState(edit)
            changeEditorTitleBarState()
          }

        })


    // Starts outside edit mode, hiding the selection bar and bottom actions; it needs
    // listFragments already filled, since closeEdit indexes it by the pager's current item.
    initEditState()
    findViewById<ImageView>(R.id.iv_add_new_file).setOnClickListener({
      ServiceLoader.load(IDataTracker::class.java)
          ?.logEvent("privacyfolder_addfile", null)
      AddPrivateFileActivity.start(this)
    })
    findViewById<ImageView>(R.id.iv_back).setOnClickListener({ finish() })

    findViewById<ImageView>(R.id.iv_title_menu).setOnClickListener({
      var popup = PrivateFolderMenuPopup(this)
      popup.show(it)
    })
    findViewById<ImageView>(R.id.iv_close).setOnClickListener {
      closeEdit()
    }
    findViewById<LinearLayout>(R.id.ll_select_all).setOnClickListener {
      // Toggles against the current page: if every file there is already selected, the icon turns
      // to unselected and the page clears its selection; otherwise both switch to selected. The
      // count text is then reread from the manager.
      var select = listFragments.get(findViewById<ViewPager>(R.id.vp_private).currentItem)
          .isAllSelected()
      setSelectAllIcon(!select)
      listFragments.get(findViewById<ViewPager>(R.id.vp_private).currentItem)
          .changeSelectedState(!select)

      showSelectedItemTxt()
    }

    findViewById<FileBottomLayout>(R.id.ll_private_folder_bottom).setOnItemClickListener(object :
        FileBottomLayout.SimpleItemClickListener() {
      override fun onMoveFileClick() {
        ServiceLoader.load(IDataTracker::class.java)
          ?.logEvent("privatefile_edit_moveoutprivate_folder", null)
        unLockFiles()
      }

      override fun onDeleteFileClick() {
        ServiceLoader.load(IDataTracker::class.java)?.logEvent("privatefile_edit_delete", null)
        deleteFiles()
      }
    })
    // Paired with leavePrivateModel in onDestroy; while private mode is entered, start opens no
    // second copy and finishSession acts.
    PrivateFolderManager.instant.enterPrivateModel()
    // Only a rebuilt screen takes the handover; clearing it every time keeps a value left by an
    // earlier screen from reaching a fresh launch.
    if (savedInstanceState != null) handover?.let { startedCount = it.first; needsPinCheck = it.second }
    handover = null
    // Registered last, so this screen's own onStart is the first start counted; activities started
    // before this point are counted only when they stop.
    getApplication().registerActivityLifecycleCallbacks(this)
  }


  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    // finishSession sends this extra to the existing instance, so the session ends here with
    // finish.
    if (intent?.getBooleanExtra("finish_session", false) == true) {
      finish()
    }
  }

  /**
   * Unregistering the callbacks stops this instance's PIN tracking; a screen rebuilt in its place
   * goes on from the handover.
   */
  override fun onDestroy() {
    super.onDestroy()
    EventBus.getDefault().unregister(this)
    // A finishing screen has no successor, so nothing is handed over.
    if (!isFinishing) {
      handover = Pair(startedCount, needsPinCheck || !isChangingConfigurations)
    }
    // Runs on recreation too; the new instance enters private mode again in its onCreate.
    PrivateFolderManager.instant.leavePrivateModel()
    getApplication().unregisterActivityLifecycleCallbacks(this)
  }

  override fun onResume() {
    super.onResume()
  }

  fun initEditState() {
    closeEdit()
  }

  /**
   * The selection is read on the main thread and the move runs on the IO dispatcher. The success
   * toast reports the selection size, for example 3 when three files were selected. After the
   * toast, the MOVE event is posted and edit mode closes.
   */
  fun unLockFiles() {
    GlobalScope.launch(Dispatchers.Main) {
      var seletedList = PrivateFolderManager.instant.getAllSeletedFiles()
      if (seletedList == null || seletedList.isEmpty()) {
        ToastUtils.showMsg(this@NewPrivateFolderActivity,
            getString(R.string.tip_no_files_selected))
        return@launch
      }
      withContext(Dispatchers.IO) {
        PrivateFolderManager.instant.movePrivateFilesToNormal(seletedList)
      }
      ToastUtils.showMsg(this@NewPrivateFolderActivity,
          getString(R.string.private_folder_unlock_file_success, seletedList.size))
      EventBus.getDefault().post(PrivateFolderDataChangeEvent(eventType = EventType.MOVE))
      closeEdit()
    }
  }

  fun deleteFiles() {

    // Checked before the dialog so an empty selection only shows a toast; one file gets the
    // single-file prompt, two or more get the prompt with the count.
    val allSelectedFiles: List<PrivateFile>? = PrivateFolderManager.instant.getAllSeletedFiles()
    if (allSelectedFiles == null || allSelectedFiles.size == 0) {
      ToastUtils.showMsg(this, getString(R.string.tip_no_files_selected))
      return
    }
    val tips: String
    if (allSelectedFiles.size > 1) {
      tips = getString(R.string.tip_delete_files, allSelectedFiles.size)
    } else {
      tips = String.format(getString(R.string.tip_delete_file))
    }
    showDeleteDialog(Runnable {
      GlobalScope.launch(Dispatchers.Main) {
        // The selection is read again when the Runnable runs, so the files deleted are those
        // selected at that moment, not when the prompt was built.
        var fileList = withContext(Dispatchers.IO) {
          PrivateFolderManager.instant.getAllSeletedFiles()
        }
        withContext(Dispatchers.IO) {
          PrivateFolderManager.instant.deletePrivateFiles(fileList)
        }
        EventBus.getDefault().post(PrivateFolderDataChangeEvent(eventType = EventType.DELETE))
        closeEdit()
      }
    }, tips)
  }

  @Subscribe
  public fun changeEditState(event: PrivateFolderEditState) {
    edit = !edit
    if (edit) {
      openEdit()
    } else {
      closeEdit()
    }
    listFragments.get(findViewById<ViewPager>(R.id.vp_private).currentItem)
        .changeEditState(edit)
    showSelectedItemTxt()

  }

  fun openEdit() {
    this.edit = true
    findViewById<LinearLayout>(R.id.ll_private_folder_layout_header).visibility = View.GONE
    findViewById<ImageView>(R.id.iv_add_new_file).visibility = View.GONE
    findViewById<LinearLayout>(R.id.ll_file_title_bar_select).visibility = View.VISIBLE
    findViewById<FileBottomLayout>(R.id.ll_private_folder_bottom).visibility = View.VISIBLE
    listFragments.get(findViewById<ViewPager>(R.id.vp_private).currentItem)
        .changeEditState(edit)

  }

  fun closeEdit() {
    this.edit = false
    findViewById<LinearLayout>(R.id.ll_private_folder_layout_header).visibility = View.VISIBLE
    findViewById<ImageView>(R.id.iv_add_new_file).visibility = View.VISIBLE
    findViewById<LinearLayout>(R.id.ll_file_title_bar_select).visibility = View.GONE
    findViewById<FileBottomLayout>(R.id.ll_private_folder_bottom).visibility = View.GONE
    listFragments.get(findViewById<ViewPager>(R.id.vp_private).currentItem).changeEditState(edit)

  }

  /**
   * true shows the select-all image, false the unselected one.
   */
  private fun setSelectAllIcon(selected: Boolean) {
    findViewById<ImageView>(R.id.iv_select_all).setImageResource(if (selected)
      R.mipmap.lib_file_manager_select_all
    else
      R.mipmap.private_file_folder_unselect_all)
  }

  fun showSelectedItemTxt() {
    // The count is the size of the manager's selected-file list at call time, so callers refresh
    // it after each selection change.
    var size = PrivateFolderManager.instant.getAllSeletedFiles()?.size
    findViewById<TextView>(R.id.tv_selected).text = String.format(
        getString(R.string.txt_selected_items), size)
  }

  fun changeEditorTitleBarState() {
    setSelectAllIcon(
        listFragments.get(findViewById<ViewPager>(R.id.vp_private).currentItem).isAllSelected())
    showSelectedItemTxt()
  }

  fun getEditState(): Boolean {
    return edit
  }

  /**
   * FragmentPagerAdapter tags each page it adds as android:switcher:<pager id>:<position>. This
   * lookup finds a page restored after recreation, or returns null on a fresh start or when the
   * restored fragment is of another type.
   */
  private fun restoredPage(position: Int): BasePrivateFragment? {
    return supportFragmentManager.findFragmentByTag(
        "android:switcher:" + R.id.vp_private + ":" + position) as? BasePrivateFragment
  }

  companion object {
    // What a screen destroyed without finishing hands to the one rebuilt in its place: its count
    // and pending PIN check, which is set unless a configuration change destroyed it.
    private var handover: Pair<Int, Boolean>? = null

    @JvmStatic
    fun start(context: Context) {
      // When private mode is already entered, no second screen is opened.
      if (PrivateFolderManager.instant.checkEnterPrivateModel()) {
        return
      }
      context.startActivity(Intent(context, NewPrivateFolderActivity::class.java))
    }

    fun finishSession(activity: Activity) {
      // Only acts while private mode is entered; CLEAR_TOP removes the screens above the existing
      // instance, and SINGLE_TOP hands the intent to its onNewIntent instead of creating a new
      // one.
      if (!PrivateFolderManager.instant.checkEnterPrivateModel()) {
        return
      }
      val intent = Intent(activity, NewPrivateFolderActivity::class.java)
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or
          Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("finish_session", true)
      activity.startActivity(intent)
    }

  }

  override fun onActivityPaused(activity: Activity) {

  }

  /**
   * Fires for every activity of the application: a pending check launches the PIN screen from
   * whichever activity starts first. The flag is then cleared, so only one PIN screen opens per
   * return.
   */
  override fun onActivityStarted(activity: Activity?) {
    if (needsPinCheck) {
      InputPinCodeActivity.start(activity!!)
    }
    needsPinCheck = false
    startedCount++
  }

  override fun onActivityDestroyed(activity: Activity) {

  }

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

  }

  override fun onActivityStopped(activity: Activity) {
    // Trace: this screen starts, count 1; an activity started before registration stops, count 0;
    // the app goes to the background and this screen stops, count -1, so the check is set. A stop
    // caused by a configuration change does not set it.
    startedCount--
    // Once the started-activity count drops below zero, the next start asks for the PIN again
    if (startedCount == -1 && !activity.isChangingConfigurations) {
      needsPinCheck = true
    }
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

  }

  /**
   * Set by a stop that takes the count to -1; cleared by the next start of any activity.
   */
  private var needsPinCheck: Boolean = false
  /**
   * Starts seen since registration minus stops; it can go negative because activities started
   * before registration are counted when they stop.
   */
  private var startedCount: Int = 0

  override fun onActivityResumed(activity: Activity) {

  }
}
