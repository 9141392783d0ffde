/*
 * Shows the current user's browsing history as a vertical list, with an empty-state view when
 * there is nothing to show. The list starts empty and is filled by a query on the IO dispatcher,
 * with view changes made back on Main. The clear button deletes all of the user's history in the
 * repository and then empties the adapter. The adapter's delete callback shows the empty-state
 * view again once its last item is gone.
 */
package me.vd.lib.browser.history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.vd.lib.browser.R
import me.vd.lib.browser.base.BaseActivity
import me.vd.lib.browser.history.model.History
import me.vd.lib.browser.model.repository.WebBrowserRepository
import me.vd.lib.browser.user.UserManager

class HistoryActivity : BaseActivity() {
    var mAdapter: HistoryAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        findViewById<TextView>(R.id.tv_title).setText(R.string.history)
        findViewById<ImageView>(R.id.iv_close).setOnClickListener(CloseClickListener())
        findViewById<TextView>(R.id.tv_clear_history).setOnClickListener(ClearClickListener())
        findViewById<TextView>(R.id.tv_content).setText(R.string.history_no_data)

        findViewById<RecyclerView>(R.id.rv_history).setLayoutManager(
            LinearLayoutManager(
                findViewById<RecyclerView>(R.id.rv_history).context,
                RecyclerView.VERTICAL,
                false
            )
        )
        // The adapter starts with no data and is filled only after the background query returns.
        mAdapter = HistoryAdapter(null, findViewById<RecyclerView>(R.id.rv_history).context)
        mAdapter!!.onHistoryDeleteListener = (
            DeleteListener()
        )
        findViewById<RecyclerView>(R.id.rv_history).setAdapter(mAdapter)

        // The database read runs off the main thread. Views may only be touched after switching
        // back to Main.
        launch(Dispatchers.IO) {
            val histories =
                HistoryManager.instance.getHistories(
                    UserManager.getInstance().currentUserId
                )
            withContext(Dispatchers.Main) {
                // The empty-state view is shown only when the query returns nothing. Otherwise it
                // keeps its layout visibility.
                if (histories.isEmpty()) {
                    findViewById<LinearLayout>(R.id.ll_no_data).setVisibility(
                        View.VISIBLE
                    )
                } else {
                    mAdapter?.addAll(histories)
                }
            }
        }
    }

    private inner class CloseClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            finish()
        }
    }


    private inner class ClearClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            // The adapter and empty view change only after the repository delete has returned, so
            // the screen never shows cleared before the data is gone.
            launch(Dispatchers.IO) {
                WebBrowserRepository.instance
                    .deleteAllHistory(UserManager.getInstance().currentUserId)
                withContext(Dispatchers.Main) {
                    mAdapter?.clear()
                    findViewById<LinearLayout>(R.id.ll_no_data).setVisibility(
                        View.VISIBLE
                    )
                }
            }
        }
    }

    inner class DeleteListener : HistoryAdapter.HistoryDeleteListener {
        override fun onHistoryDelete(history: History) {
            // Runs after the adapter has removed the item, so a count of zero means the last entry
            // was just deleted. The empty view is never hidden here.
            if (mAdapter!!.itemCount == 0) {
                findViewById<LinearLayout>(R.id.ll_no_data).setVisibility(
                    View.VISIBLE
                )
            }
        }
    }

    companion object {
        /**
         * Starts the screen from any Context with a plain explicit intent and no extras.
         */
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, HistoryActivity::class.java))
        }
    }
}
