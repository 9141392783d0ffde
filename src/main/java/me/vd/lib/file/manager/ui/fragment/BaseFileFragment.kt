/*
 * Shows a vertical list of media items taken from MediaManager's shared lists, with group headers
 * built from each item's creation time. onViewCreated creates the adapter and the header
 * decoration, registers the fragment as a MediaManager load listener and then calls the subclass's
 * loadData. When a load finishes, the matching callback calls updateAdapter, which picks the list
 * for getType(), lets the host callback rewrite it outside select mode and hands it to
 * notifyAdapter. Selection state is kept in MediaManager; the adapter is only told to select or
 * clear through Selectable.
 */
package me.vd.lib.file.manager.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import me.vd.lib.file.manager.R
import me.vd.lib.file.manager.eventbus.event.AppEvent
import me.vd.lib.file.manager.manager.MediaManager
import me.vd.lib.file.manager.model.file.MediaModel
import me.vd.lib.file.manager.network.api.FileApiManager
import me.vd.lib.file.manager.ui.BaseFragment
import me.vd.lib.file.manager.ui.adapter.MediaAdapter
import me.vd.lib.file.manager.ui.privatefolder.selection.Selectable
import me.vd.lib.log.glog.GLog
import me.vd.lib.ui.widget.adapter.BaseMultiItemAdapter
import me.vd.lib.ui.widget.recycler.decoration.group.GroupDecoration
import me.vd.lib.ui.widget.group.callback.GroupNameProvider
import me.vd.lib.vdutils.utils.DensityUtils
import me.vd.lib.vdutils.utils.TimeFormatUtils
import org.greenrobot.eventbus.EventBus

/**
 * inSelectModel is read once, in onViewCreated, to decide whether the host callback may supply the
 * adapter; type is compared only with ADD_PRIVATE, to drop audio from the all-files tab.
 */
abstract class BaseFileFragment(var inSelectModel: Boolean = false, private val type: Int = FileListFragment.COMMON_FILELIST) : BaseFragment(), MediaManager.LoadListener {


    /**
     * Replaced as a whole by updateAdapter; the header provider indexes it by adapter position, so
     * it has to hold the same items the adapter shows.
     */
    protected var mediaList : List<MediaModel> = ArrayList()
    /**
     * Changed only by changeSelectState, starting from false, so the first call selects
     * everything.
     */
    private var allSelected = false
    private var adapter: BaseMultiItemAdapter<MediaModel>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.lib_file_manager_fragment_base_file, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // In select mode the plain MediaAdapter is always used, so the callback cannot swap in an
        // adapter without the Selectable selection methods.
        adapter = if ( inSelectModel ){
            val adapter = MediaAdapter(mediaList, context!!)
            adapter.selectModel = inSelectModel
            adapter
        }else{
            // Outside select mode the host app may supply its own adapter; MediaAdapter is used
            // when there is no callback or it returns null.
            FileApiManager.instance.fileActionCallback?.onCreateFileAdapter(mediaList,context!!)?: MediaAdapter(mediaList, context!!)

        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // The header text for a row is that item's creation time formatted by TimeFormatUtils; the
        // !! throws if an item has no creation time.
        val itemDecoration = GroupDecoration.Builder.init(object : GroupNameProvider {
            override fun getGroupName(position: Int): String {
                return TimeFormatUtils.getFileTimeFormat(context, mediaList!![position].mediaCreateTime!!)
            }
        })
                .setGroupHeight(DensityUtils.dip2px(context!!, 31f))
                .setGroupTextColor(ContextCompat.getColor(context!!, R.color.color_DDDDDD))
                .setGroupTextSize(DensityUtils.dip2px(context!!, 16f))
                .setTextSideMargin(DensityUtils.dip2px(context!!, 16f))
                .setGroupBackground(ContextCompat.getColor(context!!, R.color.color_F8F8F9)).build()
        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.addItemDecoration(itemDecoration)
        // Registered before loadData so the finished callback that loadData leads to reaches this
        // fragment; the listener is removed in onDestroy.
        MediaManager.instance.addLoadListener(this)
        loadData()
    }

    /**
     * Each time the pager shows this page, the list is read again from MediaManager's current
     * lists.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser){
            updateAdapter()
        }
    }

    /**
     * 0 is all files, 1 video, 2 pictures and 3 audio, as used by updateAdapter and the load
     * callbacks.
     */
    protected abstract fun getType() :Int

    protected abstract fun loadData()

    fun changeSelectState() {
        allSelected = !allSelected
        if (allSelected) {
            selectAll()
        } else {
            removeSelect()
        }
    }

     /**
      * Requires the adapter to implement Selectable, since the cast is unchecked here.
      */
     fun selectAll() {
        if (allSelected) {
            (adapter as Selectable).selectAll();
        } else {
            (adapter as Selectable).unSelectAll();
        }
    }

     /**
      * Unlike selectAll, this returns quietly when the adapter does not implement Selectable.
      */
     fun removeSelect() {
        if (adapter !is Selectable) {
            return;
        }
        (adapter as Selectable).unSelectAll();
    }

     /**
      * Returns the items of the current list that MediaManager marks as selected, in list order.
      */
     fun getSelectedItems() : List<MediaModel>{
        return mediaList.filter { it  -> MediaManager.instance.isMediaModelSelected(it)}
    }

     fun updateAdapter() {
        // Does nothing when the fragment has no activity; otherwise the work runs on the UI
        // thread.
        activity?.runOnUiThread {
            var files: List<MediaModel> = ArrayList()
            // Stays -1 for the all-files tab; the other tabs take entries 0, 1 and 2 of loadTypeId
            // for video, pictures and audio.
            var loadTypeId = -1
            when (getType()) {
                0 -> {
                    // audio files are left out of the list
                    files = if (type == FileListFragment.ADD_PRIVATE) {
                        // Works on a copy, so removing audio leaves MediaManager's shared listAll
                        // untouched.
                        val fileLists = ArrayList(MediaManager.instance.listAll)
                        fileLists.removeAll(MediaManager.instance.listAudio)
                        fileLists
                    } else {
                        MediaManager.instance.listAll;
                    }
                }
                1 -> {
                    files = MediaManager.instance.listVideo
                    loadTypeId = MediaManager.instance.loadTypeId[0]
                }
                2 -> {
                    files = MediaManager.instance.listPicture
                    loadTypeId = MediaManager.instance.loadTypeId[1]
                }
                3 -> {
                    files = MediaManager.instance.listAudio
                    loadTypeId = MediaManager.instance.loadTypeId[2]
                }
            }
            if (!inSelectModel){
                // A non-null result from the callback replaces the list; null keeps the files as
                // picked.
                FileApiManager.instance.fileActionCallback?.onMediaUpdate(loadTypeId,files)?.let {
                    files = it
                }
            }
            mediaList = files
            notifyAdapter()
        }
    }

     fun notifyData() {
        if (adapter != null) {
            adapter?.notifyDataSetChanged();
        }
    }

     fun openSelected() {
        // Recorded even when there is no adapter yet, so a later onViewCreated builds the adapter
        // in select mode.
        inSelectModel = true
        if (adapter == null) return;
        if (adapter is Selectable){
            (adapter as Selectable).selectModel = true;
            adapter!!.notifyDataSetChanged();
        }
    }

     fun closeSelecte() {
        inSelectModel = false
        if (adapter == null) return;
        if (adapter is Selectable){
            (adapter as Selectable).selectModel = false;
            adapter!!.notifyDataSetChanged();
        }
    }

    override fun onLoadAllFinished() {
        // Only the all-files tab refreshes and tells the parent, which must be a FileListFragment
        // or the cast throws.
        if (getType() == 0) {
            updateAdapter();
            (parentFragment as FileListFragment).onAllFileLoadFileSuccess();
        }
        GLog.d("tag = " + getType() + "  size = " + mediaList?.size)
    }

    override fun onLoadVideoFinished() {
        if (getType() == 1) {
            updateAdapter();
        }
        GLog.d("tag = " + getType() + "  size = " + mediaList?.size)
    }

    override fun onLoadPictureFinished() {
        if (getType() == 2) {
            updateAdapter();
        }
        GLog.d("tag = " + getType() + "  size = " + mediaList?.size)
    }

    override fun onLoadAudioFinished() {
        if (getType() == 3) {
            updateAdapter();
        }
        GLog.d("tag = " + getType() + "  size = " + mediaList?.size)
    }

    /**
     * Shows the current mediaList again without reading MediaManager, unlike updateAdapter.
     */
    override fun onFileListUpdate(type: Int) {
        activity?.runOnUiThread {
            notifyAdapter();
        }
    }


    open fun onDownloadTaskListChanged() {
        if (getType() == 0) {
            mediaList = MediaManager.instance.listAll;
            updateAdapter();
        }
    }

    fun getCurIndex() :Int{
        // The parent must be a FileListFragment; the index comes from its view pager.
        val i= (parentFragment as FileListFragment).getViewPagerCurPager()
        GLog.i("FileFragment curIndex = " + i.toString())
        return i;
    }

    override fun onDestroy() {
        super.onDestroy();
        MediaManager.instance.removeLoadListener(this)
    }

    /**
     * Empty lists count as not all selected; otherwise every item must be in MediaManager's
     * selected set, so 3 items with 2 selected gives false.
     */
    fun isAllSelected() : Boolean{
        if (mediaList.isEmpty()) {
            return false;
        }
        return MediaManager.instance.getSelectMediaFiles().containsAll(mediaList);
    }

   /**
    * Looks up the view with id i inside the view at position 0, and returns null when the layout
    * has no children or that row is not laid out.
    */
   fun findItemView(i: Int,position:Int):View?{
       val recyclerView = view?.findViewById<RecyclerView>(R.id.recyclerView);
       if (recyclerView?.layoutManager!=null && recyclerView.layoutManager!!.childCount>0){
           val view = recyclerView.layoutManager?.findViewByPosition(0)
           if (view!=null){
               return view.findViewById(i)
           }
       }
       return null
    }

    private fun notifyAdapter() {
        if (mediaList.isEmpty()) {
            view?.findViewById<LinearLayout>(R.id.vgEmpty)?.visibility = View.VISIBLE;
            // The empty view's download text posts an AppEvent on the default EventBus.
            view?.findViewById<TextView>(R.id.tv_file_empty_download)?.setOnClickListener {
                EventBus.getDefault().post(AppEvent())
            };
            view?.findViewById<RecyclerView>(R.id.recyclerView)?.visibility =View.GONE;
        } else {
            view?.findViewById<LinearLayout>(R.id.vgEmpty)?.visibility = View.GONE;
            view?.findViewById<RecyclerView>(R.id.recyclerView)?.visibility =View.VISIBLE;
        }
        // The adapter is updated in both cases, so an empty list also clears the rows.
        adapter?.replaceAll(mediaList)
        adapter?.notifyDataSetChanged();
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
