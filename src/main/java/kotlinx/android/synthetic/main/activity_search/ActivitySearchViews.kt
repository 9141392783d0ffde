// The views of layout activity_search by id, as the Kotlin Android Extensions plugin gave them
// (the plugin no longer exists).
package kotlinx.android.synthetic.main.activity_search

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import me.vd.lib.browser.R
import me.vd.lib.browser.widget.WebBrowserInputEditText
import me.vd.lib.search.history.view.SearchHistoryView

/**
 * Every getter here repeats the findViewById lookup on each read and caches nothing, so the layout
 * must already be the activity's content view, and a loop should keep the view in a local.
 */
val Activity.etInput: EditText get() = findViewById(R.id.etInput)
/**
 * The declared type is the cast target; if the view with this id has another class, the read fails
 * with ClassCastException.
 */
val Activity.inputEditText: WebBrowserInputEditText get() = findViewById(R.id.inputEditText)
val Activity.ivBack: View get() = findViewById(R.id.ivBack)
val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
val Activity.searchHistoryView: SearchHistoryView get() = findViewById(R.id.searchHistoryView)
val Activity.tv_recommend_site: TextView get() = findViewById(R.id.tv_recommend_site)
val Activity.rv_automatic_word: RecyclerView get() = findViewById(R.id.rv_automatic_word)
