/*
 * Binding is left to PrivateFolderHelper, which also holds the edit flag; this adapter keeps the
 * list and the bulk operations, each of which ends with notifyDataSetChanged so every row is
 * rebound.
 */
package me.vd.lib.file.manager.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import me.vd.lib.file.manager.R
import me.vd.lib.file.manager.model.file.privatefolder.PrivateFile
import me.vd.lib.ui.widget.adapter.BaseMultiItemAdapter
import me.vd.lib.ui.widget.adapter.BaseViewHolder

/**
 * Rows of the private folder's lists, bound by [PrivateFolderHelper]. [dataList] is the adapter's
 * own list: the check state of each row lives in its PrivateFile.
 */
class PrivateFileAdapter(data: List<PrivateFile>, context: Context) : BaseMultiItemAdapter<PrivateFile>(data) {

    private val helper = PrivateFolderHelper(context, this)

    /**
     * No field backs this: reads and writes go straight to the helper.
     */
    var edit: Boolean
        get() = helper.isEdit
        set(value) {
            helper.isEdit = value
        }

    /** The live list shown: clear/addAll change it in place. */
    val dataList: MutableList<PrivateFile> = ArrayList(data)

    override fun getMultiItemViewType(position: Int, item: Any?): Int = 0

    override fun createItemView(parent: ViewGroup, viewType: Int): View =
        LayoutInflater.from(parent.context).inflate(R.layout.lib_file_manager_holder_private_file, parent, false)

    override fun onBindData(holder: BaseViewHolder<*>?, item: Any?) {
        if (holder != null) helper.bindData(holder, item)
    }

    /**
     * An empty list counts as not all selected, although all would be true for it.
     */
    fun isAllSelected(): Boolean = dataList.isNotEmpty() && dataList.all { it.isChecked }

    fun changeSelectedState(isAllSelected: Boolean) {
        dataList.forEach { it.isChecked = isAllSelected }
        notifyDataSetChanged()
    }

    fun changeEditState(isEdit: Boolean) {
        edit = isEdit
        notifyDataSetChanged()
    }

    /**
     * clear and addAll change dataList in place and then pass it to replaceAll, so the base
     * adapter shows the same contents as dataList.
     */
    fun clear() {
        dataList.clear()
        replaceAll(dataList)
        notifyDataSetChanged()
    }

    fun addAll(list: List<PrivateFile>) {
        dataList.addAll(list)
        replaceAll(dataList)
        notifyDataSetChanged()
    }
}
