/*
 * Base for private-folder list fragments. It builds a vertical RecyclerView backed by a
 * PrivateFileAdapter, passes select-all and edit-mode changes from the host activity on to the
 * adapter, and reacts to EventBus data-change events. Subclasses supply loadData, which runs at
 * the end of onViewCreated; reloadData, which runs on DELETE and MOVE events; and a tag that picks
 * their files in PrivateFolderManager. The host must be a NewPrivateFolderActivity, since the code
 * casts to it. Registration lasts from onAttach to onDestroy, so events can arrive while no view
 * exists.
 */
package me.vd.lib.file.manager.ui.fragment.privatefolder

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import me.vd.lib.file.manager.R
import me.vd.lib.file.manager.eventbus.event.EventType
import me.vd.lib.file.manager.eventbus.event.PrivateFolderDataChangeEvent
import me.vd.lib.file.manager.manager.PrivateFolderManager
import me.vd.lib.file.manager.model.file.privatefolder.PrivateFile
import me.vd.lib.file.manager.ui.BaseFragment
import me.vd.lib.file.manager.ui.activity.NewPrivateFolderActivity
import me.vd.lib.file.manager.ui.adapter.PrivateFileAdapter

abstract class BasePrivateFragment : BaseFragment() {
    /**
     * Outlives the view: onViewCreated creates it only once and then attaches it to each new
     * RecyclerView, so its rows carry over.
     */
    internal var adapter: PrivateFileAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.lib_file_manager_fragment_private_file, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rv = requireView().findViewById<RecyclerView>(R.id.rv_file)
        rv.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        if (adapter == null) {
            adapter = PrivateFileAdapter(emptyList(), context!!)
            // Edit mode starts as the host activity's current state; later changes arrive through
            // changeEditState.
            adapter?.edit = (activity as NewPrivateFolderActivity).getEditState()
        }
        rv.adapter = adapter
        adapter?.notifyDataSetChanged()
        loadData()
    }

    fun isAllSelected(): Boolean {
        // Before the adapter exists, these delegates return false or do nothing.
        var adapter: PrivateFileAdapter = adapter ?: return false
        return adapter.isAllSelected()
    }

    fun changeSelectedState(isAllSelected: Boolean) {
        var adapter: PrivateFileAdapter = adapter ?: return
        adapter.changeSelectedState(isAllSelected)
    }

    fun changeEditState(isEdit: Boolean) {
        var adapter: PrivateFileAdapter = adapter ?: return
        adapter.changeEditState(isEdit)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onDataChanged(data: PrivateFolderDataChangeEvent) {
        // UPDATE only redraws the existing rows, while DELETE and MOVE fetch the list again; both
        // then refresh the activity's editor title bar. ADD is ignored.
        when (data.eventType) {
            EventType.ADD -> {}
            EventType.DELETE,
            EventType.MOVE -> {
                reloadData()
                (activity as NewPrivateFolderActivity).changeEditorTitleBarState()
            }

            EventType.UPDATE -> {
                adapter?.notifyDataSetChanged()
                (activity as NewPrivateFolderActivity).changeEditorTitleBarState()
            }

            else -> {}
        }
    }

    fun getSelectedItems(): List<PrivateFile> {
        return PrivateFolderManager.instant.getSelectedFile(getFragmentTag())
    }

    protected abstract fun loadData()
    protected abstract fun reloadData()
    abstract fun getFragmentTag(): Int

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
