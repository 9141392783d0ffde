/*
 * Hosts a tabbed ViewPager of BaseFileFragment lists and switches between normal browsing and a
 * multi-select edit mode whose share, move-to-private-folder and delete actions work on the
 * selection held by the MediaManager singleton. onViewCreated builds the default tabs unless a
 * subclass supplies its own through hookInitFragments, wires every click handler and registers the
 * fragment as a selection listener. setEditState passes each mode change to every child list, then
 * updateTitleBarVisibility and refreshSelectInfo redraw the bars, the select-all icons and the
 * count. Private-folder password reads run on IO inside GlobalScope coroutines, and
 * onActivityResult resumes a pending move (request 1001) or locks a single file (request 1002).
 * The ADD_PRIVATE list type hides the normal bars and shows a select-and-confirm strip instead.
 */
package me.vd.lib.file.manager.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import kotlinx.android.synthetic.main.lib_file_manager_fragment_base_file_list.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.dt.libbase.mmkv.MmkvHelper
import me.vd.lib.file.manager.R
import me.vd.lib.file.manager.manager.MediaManager
import me.vd.lib.file.manager.manager.PrivateFolderManager
import me.vd.lib.file.manager.ui.BaseFragment
import me.vd.lib.file.manager.ui.activity.CreatePrivateFolderActivity
import me.vd.lib.file.manager.ui.activity.InputPinCodeActivity
import me.vd.lib.file.manager.widget.FileBottomLayout
import me.vd.lib.file.manager.widget.popupWindow.FileMenuPopup
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.glog.GLog
import me.vd.lib.newbieguide.component.DefaultGuideComponent
import me.vd.lib.newbieguide.guide.builder.GuideBuilder
import me.vd.lib.service.loader.ServiceLoader
import me.dt.util.toast.ToastUtils

/**
 * Abstract: subclasses decide through hookInitFragments whether the default tabs are built, and
 * receive selection changes as a MediaManager.SelectChangedListener.
 */
abstract class FileListFragment : BaseFragment, MediaManager.SelectChangedListener {
    /**
     * Fixed at construction to COMMON_FILELIST or ADD_PRIVATE; it decides which bars are shown and
     * whether a back press can leave edit mode.
     */
    private val listType: Int

    interface OnEditStateChangeListener {
        fun changeEditState(isEditState: Boolean)
    }

    /**
     * Notified with the new state on every setEditState call, whether edit mode is turned on or
     * off.
     */
    var onEditStateChangeListener: OnEditStateChangeListener? = null
        set(value) {
            field = value
        }


    /**
     * 是否进入到选择状态
     */
    protected var inSelectModel = false

    /**
     * The list index is the ViewPager position, so the adapter, the select-all handlers and
     * refreshSelectInfo all index this list with viewPager.currentItem.
     */
    protected val listFragments: ArrayList<BaseFileFragment> = ArrayList()

    /**
     * Filled from the BOTTOM_MARGIN argument in onViewCreated, and 0 when that argument is
     * missing.
     */
    var bottomMargin: Int? = 0

    /**
     * Lets a caller open the list already in select mode, for example with the ADD_PRIVATE type.
     */
    constructor(inSelectModel: Boolean = false, type: Int = COMMON_FILELIST) : super() {
        this.listType = type
        this.inSelectModel = inSelectModel
    }

    /**
     * The no-argument form keeps inSelectModel false and uses the common list type.
     */
    constructor() : super() {
        this.listType = COMMON_FILELIST
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val contentView = inflater.inflate(R.layout.lib_file_manager_fragment_base_file_list, null)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateTitleBarVisibility()
        //子类没有自行初始化fragment时，使用默认的列表
        if (listFragments.isEmpty() && !hookInitFragments()) {
            listFragments.add(AllFilesFragment(inSelectModel))
            listFragments.add(VideoListFragment(inSelectModel))
            listFragments.add(PictureListFragment(inSelectModel))
            // In select mode only three tabs exist, so the audio title at position 3 is never
            // requested.
            if (!inSelectModel) {
                //如果不是在选择状态，才显示音频列表
                listFragments.add(AudioListFragment(inSelectModel))
            }
        }
        //设置tabLayout
        tabLayout.setupWithViewPager(viewPager)
        // Uses childFragmentManager so the page fragments belong to this fragment and not to the
        // activity.
        viewPager.adapter = FilePagerAdapter(childFragmentManager)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(position: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Logs the chosen tab title, then refreshes because the select-all icon reflects only
            // the current page.
            override fun onPageSelected(position: Int) {
                val params: MutableMap<String, String> = LinkedHashMap()
                params["tabname"] = viewPager.adapter?.getPageTitle(position).toString()
                ServiceLoader.load(IDataTracker::class.java)?.logEvent("click_files_tab", params)
                refreshSelectInfo()
            }

        })

        bottomMargin = arguments?.getInt(BOTTOM_MARGIN) ?: 0
        // Assumes the bottom bar sits inside a LinearLayout, so its layout params can take the
        // bottom margin.
        val params = ll_lib_file_manager_bottom?.layoutParams as LinearLayout.LayoutParams
        params.bottomMargin = bottomMargin!!
        // Registered here and removed in onDestroyView, so the singleton does not keep calling back
        // into a fragment whose view is gone.
        MediaManager.instance.addOnSelectMediaModelChangedListener(this)
        iv_edit_file.setOnClickListener {
            ServiceLoader.load(IDataTracker::class.java)?.logEvent("file_edit", null)
            setEditState(true)
        }
        iv_close.setOnClickListener {
            setEditState(false)
        }
        // Toggles select-all on the current tab only; the other tabs keep their selection.
        ll_file_title_bar_select.findViewById<LinearLayout>(R.id.ll_select_all).setOnClickListener {
            listFragments[viewPager.currentItem].changeSelectState()
            refreshSelectInfo()
        }
        iv_private_folder.setOnClickListener {
            ServiceLoader.load(IDataTracker::class.java)?.logEvent("file_click_privacyfolder", null)
            // A failed password read is treated like an empty password, so the user is sent to the
            // create flow instead of the PIN screen.
            GlobalScope.launch {
                val password = withContext(Dispatchers.IO) {
                    try {
                        PrivateFolderManager.instant.getPrivateFolderPassword()
                    } catch (ex: Exception) {
                        GLog.d(ex.message)
                        ""
                    }
                }
                withContext(Dispatchers.Main) {
                    // An empty password means no private folder has been set up yet.
                    if (password.isEmpty()) {
                        //当前还没有设置私密文件夹，就去创建密码
                        activity?.let { CreatePrivateFolderActivity.start(it) }
                    } else {
                        activity?.let { InputPinCodeActivity.start(it) }
                    }

                }
            }
        }
        ll_lib_file_manager_bottom?.setOnItemClickListener(object : FileBottomLayout.OnItemClickListener {
            override fun onShareFileClick() {
                ServiceLoader.load(IDataTracker::class.java)?.logEvent("file_edit_share", null)
                val selectMedias = MediaManager.instance.getAllSelectedMedia()
                // Reads the shared selection from MediaManager, so files chosen on every tab are
                // shared together.
                if (selectMedias == null || selectMedias.size == 0) {
                    ToastUtils.showMsg(context, context!!.getString(R.string.tip_no_files_selected))
                } else {
                    MediaManager.instance.repostFiles(context!!, selectMedias)
                }
            }

            override fun onMoveFileClick() {
                ServiceLoader.load(IDataTracker::class.java)?.logEvent("file_edit_movetoprivate_folder", null)
                movePrivateFolder()
            }

            // The confirmation text depends on the count, deletion waits for the dialog's confirm,
            // and edit mode is left afterwards.
            override fun onDeleteFileClick() {
                ServiceLoader.load(IDataTracker::class.java)?.logEvent("file_edit_delete", null)
                val selectedItems = MediaManager.instance.getAllSelectedMedia()
                if (!selectedItems.isNullOrEmpty()) {
                    val msg: String
                    if (selectedItems.size > 1) {
                        msg = context!!.getString(R.string.tip_delete_files, selectedItems.size)
                    } else {
                        msg = String.format(context!!.getString(R.string.tip_delete_file))
                    }
                    showDeleteDialog(Runnable {
                        MediaManager.instance.deleteFiles(activity!!, selectedItems)
                        setEditState(false)
                    }, msg)

                } else {
                    ToastUtils.showMsg(context, context!!.getString(R.string.tip_no_files_selected))

                }
            }

        })
        // Same toggle as the select bar's select-all, for the confirm strip shown in ADD_PRIVATE
        // mode.
        ll_select_all_confirm.findViewById<LinearLayout>(R.id.ll_confirm_select_all).setOnClickListener {
            listFragments[viewPager.currentItem].changeSelectState()
            refreshSelectInfo()
        }
        // Does nothing when no OnFileSelectFinishListener is set.
        ll_select_all_confirm.findViewById<TextView>(R.id.tv_confirm_ok).setOnClickListener {
            onFileSelectFinishListener?.onSelectFileFinish()
        }
    }

    /**
     * Returns true when the subclass has supplied its own tabs or wants the defaults skipped.
     */
    abstract fun hookInitFragments(): Boolean

    override fun onResume() {
        super.onResume()
    }

    /**
     * 移动到私密文件夹
     */
    fun movePrivateFolder() {
        //去掉所有选中的音频文件，因为音频文件不支持移动到私密文件夹
        val selectMedias = MediaManager.instance.getAllSelectedMedia()
        // Stops with a toast when nothing is selected, before any password lookup.
        if (selectMedias == null || selectMedias.size == 0) {
            ToastUtils.showMsg(context, context!!.getString(R.string.tip_no_files_selected))
            return
        }
        // When every selected file is audio, the whole move is refused with a toast.
        if (PrivateFolderManager.instant.isAllAudioFile(selectMedias)) {
            ToastUtils.showMsg(activity, context!!.getString(R.string.tip_audio_is_not_supported))
            return
        }
        // Mixed selections drop audio and unknown items, so two videos plus one song moves two
        // files and the dialog reports 2.
        val moveMedias = selectMedias.filter {
            it.mediaType != "audio" && it.mediaType != "unknown"
        }
        // Runs on Main; only the password read and the file move switch to IO.
        GlobalScope.launch(Dispatchers.Main) {
            val password = withContext(Dispatchers.IO) {
                PrivateFolderManager.instant.getPrivateFolderPassword()
            }
            // Without a password the create screen is started with request 1001, and
            // onActivityResult calls this method again on success, reading the selection afresh.
            if (password.isEmpty()) {
                //当前还没有设置私密文件夹，就去创建密码
                CreatePrivateFolderActivity.startForeResult(activity as? AppCompatActivity ?: return@launch, 1001)
            } else {
                // Each moved file is removed from the selection after the move; skipped audio
                // stays selected until setEditState(false) clears the lists.
                withContext(Dispatchers.IO) {
                    PrivateFolderManager.instant.addPrivateFiles(moveMedias)
                    for (media in moveMedias) {
                        MediaManager.instance.removeSelectMediaModel(media)
                    }
                }

                withContext(Dispatchers.Main) {
                    // If the fragment is detached by now, both leaving edit mode and the success
                    // dialog are skipped.
                    val ctx = context ?: return@withContext
                    setEditState(false)
                    AlertDialog.Builder(ctx)
                        .setMessage(
                            ctx.getString(R.string.private_folder_add_file_success, moveMedias.size)
                        )
                        .setPositiveButton(ctx.getString(R.string.confirm)) { dialog, _ ->
                            dialog?.dismiss()
                        }
                        .create()
                        .show()
                }
            }
        }

    }

    /**
     * 设置编辑状态
     */
    private fun setEditState(isEdit: Boolean) {
        // The flag is set before the children are updated, and the bars, count and listener are
        // only updated after every child has switched.
        if (isEdit) {
            inSelectModel = true
            for (fragment in listFragments) {
                fragment.openSelected()
            }
        } else {
            inSelectModel = false
            // Leaving edit mode both closes select mode and drops the current selection in every
            // tab.
            for (fragment in listFragments) {
                fragment.closeSelecte()
                fragment.removeSelect()
            }
        }
        updateTitleBarVisibility()
        refreshSelectInfo()
        onEditStateChangeListener?.changeEditState(isEdit)
    }

    private fun updateTitleBarVisibility() {
        if (inSelectModel) {
            showSelectTitleBar()
        } else {
            showNormalTitleBar()
        }
        //如果是添加私密文件夹文件
        if (listType == ADD_PRIVATE) {
            ll_file_title_bar.visibility = View.GONE
            ll_file_title_bar_select.visibility = View.GONE
            ll_lib_file_manager_bottom?.visibility = View.GONE
            ll_select_all_confirm.visibility = View.VISIBLE
            memoryInfoView.visibility = View.GONE
        }
    }

    /**
     * 显示多选状态标题栏
     */
    private fun showSelectTitleBar() {
        ll_file_title_bar.visibility = View.GONE
        ll_file_title_bar_select.visibility = View.VISIBLE
        ll_lib_file_manager_bottom?.visibility = View.VISIBLE
    }

    /**
     * 显示正常标题栏
     */
    private fun showNormalTitleBar() {
        ll_file_title_bar.visibility = View.VISIBLE
        ll_file_title_bar_select.visibility = View.GONE
        ll_lib_file_manager_bottom?.visibility = View.GONE
    }

    var onFileSelectFinishListener: OnFileSelectFinishListener? = null

    /**
     * Posts to the UI thread and does nothing when there is no activity or the view has already
     * been destroyed.
     */
    private fun refreshSelectInfo() {
        activity?.runOnUiThread {
            if (view == null) return@runOnUiThread
            //刷新全选状态图标
            iv_select_all.setImageResource(
                if (listFragments[viewPager.currentItem].isAllSelected()) {
                    R.mipmap.lib_file_manager_select_all
                } else {
                    R.mipmap.private_file_folder_unselect_all
                }
            )
            // Both icons show the current tab's all-selected state, so the select bar and the
            // confirm strip always match.
            iv_confirm_select_all.setImageResource(
                if (listFragments[viewPager.currentItem].isAllSelected()) {
                    R.mipmap.lib_file_manager_select_all
                } else {
                    R.mipmap.private_file_folder_unselect_all
                }
            )
            // The count covers the selection across every tab, not just the visible one.
            val size = MediaManager.instance.getAllSelectedMedia()?.size
            tv_selected.text = String.format(context!!.getString(R.string.txt_selected_items), size)
        }

    }

    /**
     * Removes the listener so the singleton stops calling into a fragment whose view is gone.
     */
    override fun onDestroyView() {
        MediaManager.instance.removeOnSelectMediaModelChangedListener(this)
        super.onDestroyView()
    }

    /**
     * The shared selection is cleared only when the fragment is destroyed while still in select
     * mode.
     */
    override fun onDestroy() {
        if (inSelectModel) {
            MediaManager.instance.clearAllSelectMediaModel()
        }
        MediaManager.instance.removeOnSelectMediaModelChangedListener(this)
        super.onDestroy()
    }

    override fun onSelectFileChanged() {
        //刷新选择文件个数
        refreshSelectInfo()
    }

    fun getViewPagerCurPager() = viewPager.currentItem

    inner class FilePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * Negative positions and positions above the list size fall back to the first tab.
         */
        override fun getItem(position: Int): Fragment {
            if (position < 0 || listFragments.size < position) {
                return listFragments[0]
            }
            return listFragments[position]
        }

        /**
         * Titles follow position alone, so tabs supplied by a subclass get these titles by their
         * order.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                0 -> getString(R.string.all)
                1 -> getString(R.string.video)
                2 -> getString(R.string.picture)
                3 -> getString(R.string.audio)
                else -> getString(R.string.all)
            }
        }

        override fun getCount(): Int {
            return listFragments.size
        }

    }

    interface OnFileSelectFinishListener {
        fun onSelectFileFinish()
    }

    /**
     * Stops the guide from showing twice in one fragment instance; the stored MMKV flag stops it
     * across launches.
     */
    var hasShowGuide: Boolean = false
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // 1001 is the code movePrivateFolder uses when it sends the user to create a
                // password, so the pending move is retried here.
                1001 -> {
                    movePrivateFolder()
                }

                // Locks the file kept in FileMenuPopup.selectMediaModel on IO; a null result or a
                // missing activity leads to the failure toast.
                1002 -> {
                    GlobalScope.launch {
                        if (FileMenuPopup.selectMediaModel != null) {
                            val lockedFile = withContext(Dispatchers.IO) {
                                PrivateFolderManager.instant.addPrivateFile(FileMenuPopup.selectMediaModel!!)
                            }
                            withContext(Dispatchers.Main) {
                                if (lockedFile != null && activity != null) {
                                    ToastUtils.showMsg(
                                        activity,
                                        activity?.getString(R.string.private_folder_file_lock_success_tip)
                                    )
                                } else {
                                    ToastUtils.showMsg(
                                        activity,
                                        activity?.getString(R.string.private_folder_file_lock_failed_tip)
                                    )
                                }

                            }

                        }
                    }
                }
            }

        }
    }

    open fun setEditStateChangeListener(listener: OnEditStateChangeListener?) {
        onEditStateChangeListener = listener
    }


    /**
     * Bundle keys and list-type constants, exposed only through read-only getters.
     */
    companion object {
        private const val bottomMarginKey = "bottomMargin"
        private const val createPrivateFolderForMoveKey = "create_private_folder_for_move"

        private const val commonFileListType = 1
        private const val addPrivateType = 2

        val BOTTOM_MARGIN get() = bottomMarginKey
        val CREATE_PRIVATE_FOLDER_FOR_MOVE get() = createPrivateFolderForMoveKey
        val COMMON_FILELIST get() = commonFileListType
        val ADD_PRIVATE get() = addPrivateType
    }

    /**
     * Returns true when the back press was used: only a common list in edit mode handles it, by
     * leaving edit mode; ADD_PRIVATE always returns false.
     */
    fun onBackPress(): Boolean {
        if (listType == COMMON_FILELIST) {
            if (inSelectModel) {
                setEditState(false)
                return true
            }
        }
        return false
    }

    fun onAllFileLoadFileSuccess() {
        // The stored flag defaults to true, which here means the guide has not been shown yet.
        val hasShowPrivateFolderGuide = MmkvHelper.getInstance().getBoolean("key_first_open_local_page", true)
        if (hasShowPrivateFolderGuide && !hasShowGuide) {

            // First step highlights the private-folder icon; its Next button starts a second step
            // on the menu button of the current tab's first item, which is skipped when that item
            // view is not found.
            val guideBuilder = GuideBuilder(context).addHighlight(iv_private_folder, DefaultGuideComponent())
            guideBuilder.layoutId = R.layout.lib_file_manager_layout_private_folder_mask_guide
            guideBuilder.addClickAction(R.id.tv_next, Runnable {
                val findItemView = listFragments[viewPager.currentItem].findItemView(R.id.ivMenuMore, 0)
                if (findItemView != null) {
                    val nextGuideBuilder = GuideBuilder(context).addHighlight(findItemView, DefaultGuideComponent())
                    nextGuideBuilder.layoutId = R.layout.lib_file_manager_layout_private_folder_mask_guide_next
                    nextGuideBuilder.addClickAction(R.id.tv_got_it, Runnable { }).build().show()
                }
            }).build().show()
            // The flag is cleared as soon as the first step is shown, so the guide does not appear
            // again even if the second step never runs.
            MmkvHelper.getInstance().putBoolean("key_first_open_local_page", false)
            hasShowGuide = true
        }
    }

}
