/*
 * Shows a user's stored search keywords inside a frame layout, backed by a Room database opened
 * when the view is built. setView reads the user's entries on the IO dispatcher. On the main
 * thread it then fills a summary text and a two-column grid whose adapter reports taps, single
 * deletions and edit-mode changes back through this view. Adding and deleting keywords also run on
 * IO, and deletions update the container or adapter list on the main thread. Callers set a
 * non-zero user id before setView and may set a SearchHistoryListener to hear about searches,
 * deletions and dialog choices.
 */
package me.vd.lib.search.history.view

import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.vd.lib.search.history.R
import me.vd.lib.search.history.SearchHistoryListener
import me.vd.lib.search.history.adapter.SearchHistoryAdapter
import me.vd.lib.search.history.util.StringUtils
import me.vd.lib.search.history.util.TimeUtil
import me.vd.lib.search.history.db.SearchHistoryEntry
import me.vd.lib.search.history.db.VNDataBase

/**
 * The layout is inflated and the database built in init, so the child views looked up by id exist
 * for every method called after construction.
 */
class SearchHistoryView @JvmOverloads constructor(mContext: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(mContext, attrs, defStyleAttr) {
    var db: VNDataBase? = null
    /**
     * Zero means no user is set: setView skips loading while it is zero, but add and delete use
     * whatever value is held.
     */
    private var userId: Long = 0
    var searchHistoryAdapter : SearchHistoryAdapter? = null
    private var callback : SearchHistoryListener? = null
    /**
     * Java callers see the setter as setTag; the tag is only used by the debug log in
     * addSearchHistory.
     */
    @set:JvmName("setTag")
    var logTag = "SearchHistoryView"


    fun setUserId(userId: Long) {
        this.userId = userId
    }

    fun setCallback(callback: SearchHistoryListener?) {
        this.callback = callback
    }

    fun setView() {
        // Without both a user id and a database nothing is loaded, and the container keeps its
        // current visibility.
        if (userId != 0L && db != null) {
            GlobalScope.launch(Dispatchers.IO){
                val searchHistoryEntries = db!!.searchHistoryDao().getAll(userId)
                withContext(Dispatchers.Main){
                    // An empty result hides the whole container instead of showing an empty grid.
                    if (searchHistoryEntries.isNotEmpty()){
                        findViewById<RelativeLayout>(R.id.searchHistoryContainer).visibility = View.VISIBLE
                        var hisStr = ""
                        var count = 0
                        var listStr = ArrayList<String>()
                        // at most 10 entries are shown
                        for (ntity in searchHistoryEntries){
                            // Each keyword is followed by three spaces, so entries "a" and "b"
                            // give "a   b   " with a trailing separator.
                            hisStr = hisStr + ntity.content + "   "
                            // Concatenating with "" turns a null content into the text "null".
                            listStr.add(""+ntity.content)
                            count++
                            if (count >= 10){
                                break
                            }
                        }
                        findViewById<TextView>(R.id.historyContentTv).text = hisStr
                        // Each setView call builds a new adapter, replacing the previous one along
                        // with its edit state.
                        searchHistoryAdapter = SearchHistoryAdapter(listStr,context,object : SearchHistoryAdapter.AdapterListener{
                            override fun onSearch(content: String?, position: Int) {
                                // Picking a keyword hides the history before the keyword and its
                                // grid position are passed to the callback.
                                findViewById<RelativeLayout>(R.id.searchHistoryContainer).visibility = View.GONE
                                callback?.onSearch(content,position)
                            }

                            override fun delHistory(keyword: String?) {
                                // A null keyword is passed on as an empty string. The row is
                                // removed from the database and the adapter list, and then the
                                // callback is told.
                                deleteSearchHistory(keyword?:"")
                                callback?.onClickItemDelete(keyword)
                            }

                            // Edit mode swaps the trash icon for the delete-all and cancel
                            // buttons. The cancel listener in initListener restores the same three
                            // visibilities.
                            override fun editMode(isEdit: Boolean) {
                                if(isEdit){
                                    findViewById<ImageView>(R.id.garbageHistoryIv).visibility = View.GONE
                                    findViewById<TextView>(R.id.deleteHistoryTv).visibility = View.VISIBLE
                                    findViewById<TextView>(R.id.cancelHistoryTv).visibility = View.VISIBLE
                                }else{
                                    findViewById<ImageView>(R.id.garbageHistoryIv).visibility = View.VISIBLE
                                    findViewById<TextView>(R.id.deleteHistoryTv).visibility = View.GONE
                                    findViewById<TextView>(R.id.cancelHistoryTv).visibility = View.GONE
                                }
                                searchHistoryAdapter?.notifyDataSetChanged()
                            }

                        })
                        findViewById<RecyclerView>(R.id.flSearchHistories).adapter = searchHistoryAdapter
                        val gridLayoutManager = GridLayoutManager(context, 2)
                        findViewById<RecyclerView>(R.id.flSearchHistories).layoutManager = gridLayoutManager
                    }else{
                        findViewById<RelativeLayout>(R.id.searchHistoryContainer).visibility = View.GONE
                    }
                }
            }
        }
    }

    fun addSearchHistory(keyword: String?) {
        Log.d(logTag,"add search history = "+keyword)
        // The guard runs before launching, so a rejected keyword causes no database work. Each
        // accepted call inserts a new entry stamped with the current UTC time.
        if (StringUtils.isNull(keyword)) return
        GlobalScope.launch(Dispatchers.IO) {
            val entity = SearchHistoryEntry()
            entity.uid = userId
            entity.content = keyword
            entity.time = TimeUtil.getUTCTimestampLong()
            db!!.searchHistoryDao().insertHistory(entity)
        }
    }

    /**
     * Clears every stored entry for the current user, then hides the container on the main thread.
     */
    fun deleteSearchHistory() {
        GlobalScope.launch(Dispatchers.IO) {
            db!!.searchHistoryDao().deleteAll(userId)
            withContext(Dispatchers.Main){
                findViewById<RelativeLayout>(R.id.searchHistoryContainer).visibility = View.GONE
            }

        }
    }

    fun deleteSearchHistory(historyStr: String?) {
        if (StringUtils.isNull(historyStr)) return
        GlobalScope.launch(Dispatchers.IO) {
            db!!.searchHistoryDao().delete(userId, historyStr)
            withContext(Dispatchers.Main){
                // The adapter list changes only after the database delete finishes. It runs on the
                // main thread so the notify happens where the RecyclerView lives.
                searchHistoryAdapter?.listData?.remove(historyStr)
                searchHistoryAdapter?.notifyDataSetChanged()
            }
        }
    }

    init {
        inflate(mContext, R.layout.lib_search_history_view, this)
        // Each instance builds its own Room handle on this database name.
        // fallbackToDestructiveMigration drops stored history instead of failing when the schema
        // version changes without a migration.
        db = Room.databaseBuilder(context,VNDataBase::class.java,"dt-vd-searchhistory")
            .fallbackToDestructiveMigration().build()
        // Listeners are attached after inflation because they look up child views by id.
        initListener()
    }

    fun initListener(){
        findViewById<TextView>(R.id.deleteHistoryTv).setOnClickListener{
            showDeleteTip()
        }
        findViewById<ImageView>(R.id.garbageHistoryIv).setOnClickListener {
            // Unlike cancel, this listener changes no visibilities itself.
            searchHistoryAdapter?.enterEditMode()
            callback?.onDeleteHistory()
        }
        findViewById<TextView>(R.id.cancelHistoryTv).setOnClickListener {
            findViewById<ImageView>(R.id.garbageHistoryIv).visibility = View.VISIBLE
            findViewById<TextView>(R.id.deleteHistoryTv).visibility = View.GONE
            findViewById<TextView>(R.id.cancelHistoryTv).visibility = View.GONE
            // Cancel clears the adapter's edit flag directly and redraws, matching the view state
            // that editMode(false) sets.
            searchHistoryAdapter?.isEditMode = false
            searchHistoryAdapter?.notifyDataSetChanged()
            callback?.onClickCancle()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    /**
     * Confirming tells the callback first and then clears all history for the user. Either button
     * dismisses the dialog.
     */
    private fun showDeleteTip(){
        val builder = AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.title_dialog_warning)) //设置dialog的title
            .setMessage(context.getString(R.string.tip_delete_file_title)) //设置详细的内容
            .setPositiveButton(context.getString(R.string.file_delete_confirm), object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    callback?.onClickDialogDelete()
                    deleteSearchHistory()
                    dialog?.dismiss()
                }
            })
            .setNegativeButton(context.getString(R.string.file_delete_cancel), object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    callback?.onClickDialogCancle()
                    dialog?.dismiss()
                }
            })
        val dialog = builder.create() //使用builder来创建AlertDialog
        dialog.show()
        // Style the dialog buttons after show()
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextAppearance(R.style.MyCustomTabTextAppearance)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextAppearance(R.style.MyCustomTabTextAppearance)
        // Colours are set after the shared text appearance so that grey and primary override any
        // colour the appearance carries.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.resources.getColor(R.color.color_999999))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.resources.getColor(R.color.color_primary))
    }

}
