/*
 * Runs a search screen where a query can come from typing, an autocomplete suggestion, a saved
 * history entry or a recommended site, and all of them end up in onSearch. Typing switches the
 * screen from history and recommendations to an autocomplete list, which is filled from a
 * suggestion endpoint on an IO coroutine and applied on the UI thread; clearing the text switches
 * it back. Each onResume rebuilds the recommended list 500 ms later from the clipboard and
 * BrowserManager. onSearch saves the query to history, then either hands it back to a web view
 * through EventBus or opens WebviewActivity and finishes itself. Analytics events go to
 * IDataTracker, loaded through ServiceLoader.
 */
package me.vd.lib.browser.search

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.URLUtil
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_search.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import me.vd.lib.browser.R
import me.vd.lib.browser.api.WebSiteModel
import me.vd.lib.browser.base.BaseActivity
import me.vd.lib.browser.base.BrowserBaseHelper
import me.vd.lib.browser.base.BrowserManager
import me.vd.lib.browser.http.SuggestionHttpClient
import me.vd.lib.browser.search.adapter.AutoWordAdapter
import me.vd.lib.browser.search.adapter.RecommendAdapter
import me.vd.lib.browser.user.UserManager
import me.vd.lib.browser.util.ClipboardUtil
import me.vd.lib.browser.webview.UrlChangeEvent
import me.vd.lib.browser.webview.WebviewActivity
import me.vd.lib.browser.widget.WebBrowserInputEditText
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.search.history.SearchHistoryListener
import me.vd.lib.service.loader.ServiceLoader
import me.vd.lib.vdutils.utils.KeyboardUtil
import me.dt.util.toast.ToastUtils
import org.greenrobot.eventbus.EventBus

class SearchActivity : BaseActivity(), View.OnClickListener {

    /**
     * Read from the KEY_URL extra in onCreate. When it is non-empty, it prefills the input and
     * puts the caret at its end.
     */
    var enterUrl: String? = null

    /**
     * Selects which branch onSearch takes. It stays false unless getIntent set the extra, because
     * neither startActivity overload puts KEY_FROM_WEBVIEW.
     */
    var fromWebView = false
    private var recommendAdapter: RecommendAdapter? = null
    /**
     * True only when initWebsite put a clipboard link at index 0. RecommendItemClickListener reads
     * it to compute copy_link and number.
     */
    private var containClipData = false
    /**
     * The same list instance backs RecommendAdapter. initWebsite clears and refills it, then calls
     * replaceAll.
     */
    private val recommendApps = ArrayList<WebSiteModel>()
    var autoWordAdapter: AutoWordAdapter? = null
    /**
     * The autocomplete click listener indexes this list by adapter position, so it must hold the
     * same items the adapter last received through replaceAll.
     */
    var autoWordList = ArrayList<String>()



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        // This name matches the Pair passed in onSearch, which makes etInput the shared element of
        // the transition into WebviewActivity.
        ViewCompat.setTransitionName(etInput, VIEW_NAME_HEADER_INPUT)
        recommendAdapter = RecommendAdapter(recommendApps, this)
        recommendAdapter!!.listener = RecommendItemClickListener()
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = recommendAdapter
        recyclerView.addOnScrollListener(RecommendScrollListener())
        initSearchHistoryView()
        initAutoWord()


        enterUrl = intent.getStringExtra(KEY_URL)
        fromWebView = intent.getBooleanExtra(KEY_FROM_WEBVIEW, false)
        ivBack.setOnClickListener(this)
        inputEditText.requestEtinputFocus()
        //自定义 输入框编辑事件监听
        inputEditText.setActionSearchListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the IME search action is consumed. Returning false for other actions leaves
                // them to default handling.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    val map = mutableMapOf<String,String>()
                    val content = inputEditText.text
                    map["search_content"] = content.trim().toString()
                    // copy_link 0 and number 0 mark a typed query, unlike recommended-site clicks,
                    // which report their own values.
                    map["copy_link"] = 0.toString() // 手动输入的链接
                    map["number"] = 0.toString() //默认为0
                    ServiceLoader.load(IDataTracker::class.java)?.logEvent("search", map )

                    onSearch(inputEditText.text.trim().toString())
                    return true
                }
                return false
            }
        })
        // The text-change listener is assigned only after this block, so the prefill happens
        // before this activity's onTextAfterChange handler exists.
        if(!enterUrl.isNullOrEmpty()){
            etInput.setText(enterUrl)
            etInput.setSelection(enterUrl!!.length)
        }
        inputEditText.onTextChangeListener = object :  WebBrowserInputEditText.OnTextChangeListener{
            // Any edit hides history, the recommendation header and the recommendation list, and
            // shows the autocomplete list. getAutoWordList reverses this when the text becomes
            // empty.
            override fun onTextAfterChange(txt: String) {
                searchHistoryView.visibility = View.GONE
                tv_recommend_site.visibility = View.GONE
                recyclerView.visibility = View.GONE
                rv_automatic_word.visibility = View.VISIBLE
                getAutoWordList(txt);
            }
        }
    }

    fun initAutoWord(){
        // The adapter is given the autoWordList instance, which later refreshes reuse rather than
        // replace.
        autoWordAdapter = AutoWordAdapter(autoWordList,this)
        autoWordAdapter!!.onItemClickListner = object : AutoWordAdapter.AutoWordItemClickListener{
            override fun onClickItem(position: Int) {
                onSearch(autoWordList!![position])
            }
        }
        rv_automatic_word.layoutManager = LinearLayoutManager(SearchActivity@this,LinearLayoutManager.VERTICAL,false)
        rv_automatic_word.adapter = autoWordAdapter
    }
    /**
     * Has two modes. Empty text resets the screen to history and recommendations. Other text
     * fetches suggestions asynchronously.
     */
    fun getAutoWordList(txt:String){
        if(txt.isEmpty()){
            autoWordList.clear()
            val emptyList = emptyList<String>()
            autoWordList!!.addAll(emptyList)
            autoWordAdapter!!.replaceAll(autoWordList!!)
            rv_automatic_word.visibility = View.GONE
            searchHistoryView.visibility = View.VISIBLE
            recyclerView.visibility = View.VISIBLE
            val rvHistory = searchHistoryView.findViewById<RecyclerView>(R.id.rv_history)
            // The header is shown only when the history list has items. For example, 3 saved
            // entries show it and 0 hide it. This check uses the history count, not recommendApps.
            if(rvHistory != null && rvHistory.adapter!!.itemCount > 0){
                tv_recommend_site.visibility = View.VISIBLE
            }else {
                tv_recommend_site.visibility = View.GONE
            }
        }else {
            // The request is made on the IO dispatcher. Both callbacks switch to the UI thread
            // with runOnUiThread before touching views, the list or the adapter.
            GlobalScope.launch(Dispatchers.IO) {
                val baseUrl = "https://suggestqueries.google.com/complete/search?output=firefox&hl=en&q=";
                // The typed text is URL-encoded so '&', '#' and '+' stay part of the query.
                val url = baseUrl + Uri.encode(txt)
                SuggestionHttpClient.request(url,object : SuggestionHttpClient.SuggestionResponseCallback<String>{
                    override fun onSuccess(response: String?) {
                        val gson = Gson()
                        // The response is parsed as a generic JSON array, and its element at index
                        // 1 is re-serialized and parsed as a list of strings. For example,
                        // ["cat",["cat videos","cats"]] yields ["cat videos","cats"].
                        val suggestionResponse = gson.fromJson<Any>(response, object : TypeToken<List<out Any>?>() {}.getType())
                        val suggestionsJson: String = gson.toJson((suggestionResponse as List<*>)[1])
                        val autoStrs = gson.fromJson<List<String>>(suggestionsJson, object : TypeToken<List<out String>?>() {}.getType())

                        runOnUiThread {
                            autoWordList!!.clear()
                            autoWordList!!.addAll(autoStrs)
                            autoWordAdapter!!.replaceAll(autoWordList!!)
                        }
                    }

                    // On failure, the server's message is shown as a toast and the current
                    // suggestions are left unchanged.
                    override fun onFail(errorStatusCode: Int, errorMessage: String?) {
                        runOnUiThread {
                            ToastUtils.showMsg(this@SearchActivity, errorMessage)
                        }
                    }
                })
            }
        }
    }

    fun initSearchHistoryView() {


        val userId = UserManager.getInstance().currentUserId
        // History needs a signed-in user. With id 0 it returns before configuring
        // searchHistoryView and leaves the header visibility untouched.
        if (userId == 0L) {
            return
        }
        searchHistoryView.setUserId(userId)
        searchHistoryView.setCallback(object : SearchHistoryListener {
            override fun onSearch(url: String?, historyCount: Int) {
                val map = mutableMapOf<String,String>()
                map["count"] = historyCount.toString()
                map["content"] = url ?: ""
                ServiceLoader.load(IDataTracker::class.java)?.logEvent("search_history", map )
                // Qualified with this@SearchActivity so the call reaches the activity's onSearch
                // and not this listener's own method of the same name.
                this@SearchActivity.onSearch(url)

            }

            // This callback and the remaining ones only log analytics events. None of them changes
            // the screen.
            override fun onClickDialogCancle() {
                ServiceLoader.load(IDataTracker::class.java)?.logEvent("delete_searchhistory_cancel", null )
            }

            override fun onClickCancle() {
                ServiceLoader.load(IDataTracker::class.java)?.logEvent("search_history_delete_cancel", null )
            }

            override fun onClickDialogDelete() {
                ServiceLoader.load(IDataTracker::class.java)?.logEvent("delete_searchhistory_conform", null )
            }

            override fun onClickItemDelete(url: String?) {
                val map = mutableMapOf<String,String>()
                map["content"] = url ?: ""
                ServiceLoader.load(IDataTracker::class.java)?.logEvent("delete_searchhistory", map )
            }

            override fun onDeleteHistory() {
                ServiceLoader.load(IDataTracker::class.java)?.logEvent("search_history_delete", null )
            }

        })
        // setView runs after the user id and callback are set. The header check follows it, so the
        // item count reflects the loaded history.
        searchHistoryView.setView()
        val rvHistory = searchHistoryView.findViewById<RecyclerView>(R.id.rv_history)
        if(rvHistory != null && rvHistory.adapter!!.itemCount > 0){
            tv_recommend_site.visibility = View.VISIBLE
        }else {
            tv_recommend_site.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // initWebsite is posted on recyclerView 500 ms after every resume, so the clipboard entry
        // is re-read each time the user returns to this screen.
        Runnable { initWebsite() }.apply {
            recyclerView.postDelayed(this,500)
        }


    }


    override fun onClick(v: View) {
        if (v.id == R.id.ivBack) {
            onBackPressed();
        }
    }

    override fun finish() {
        super.finish()
        // The soft keyboard is hidden on every finish, including the delayed one from
        // FinishActivityRunnable.
        KeyboardUtil.hideSoftKeyboard(inputEditText)
    }

    override fun onBackPressed() {
        // The back event is logged first. This path also runs from onSearch's web-view branch.
        BrowserBaseHelper.onDTInBrowser("browser_search_back")
        super.onBackPressed()

    }



    fun onDTBrowserSearch(searchContent:String?){
        val map = mutableMapOf<String,String?>()
        map["search_content"] = searchContent
        // Uses onDT rather than logEvent, and the map allows a null value.
        ServiceLoader.load(IDataTracker::class.java)?.onDT("search", map )
    }

    /**
     * Every source of a query ends here. Null or blank input returns before anything is saved,
     * logged or navigated.
     */
    private fun onSearch(query: String?) {
        if (query.isNullOrBlank()) {
            return
        }
        searchHistoryView.addSearchHistory(query)
        KeyboardUtil.hideSoftKeyboard(inputEditText)
        // From a web view, the query is posted as a UrlChangeEvent and the screen goes back. The
        // back call also logs browser_search_back.
        if (fromWebView) {
            EventBus.getDefault().post(UrlChangeEvent(query))
            onBackPressed()
        } else {
            // Otherwise WebviewActivity opens with the shared-element transition, and this
            // activity finishes itself 1000 ms later instead of immediately.
            val activityOptions = ActivityOptionsCompat
                .makeSceneTransitionAnimation(this, Pair<View, String>(etInput, VIEW_NAME_HEADER_INPUT))
            ActivityCompat.startActivity(this, WebviewActivity.getIntent(this, query), activityOptions.toBundle())
            etInput.postDelayed(FinishActivityRunnable(this), 1000)
        }
        // Runs after either branch has started navigating, so each non-blank query is logged once
        // here.
        onDTBrowserSearch(query);

    }

    private fun initWebsite() {
        recommendApps.clear()
        val clipContent = ClipboardUtil.getCopyString(this)

        if (URLUtil.isValidUrl(clipContent)) {
            containClipData = true
            val url = "https://api.faviconkit.com/" + clipContent.replace("https://", "",true)
            recommendApps?.add(WebSiteModel(url, clipContent, getString(R.string.your_copied_link)))
        } else {
            containClipData = false
        }
        // BrowserManager's sites are appended in their own order after any clipboard entry.
        for( recommendApp in BrowserManager.instance.listRecommendApp){
            // WhatsApp is left out of the recommended sites
            if(!recommendApp.name.equals("whatsapp",true)){
                recommendApps.add(WebSiteModel(recommendApp.picUrl,recommendApp.url,recommendApp.name))
            }
        }
        // This header decision is based on recommendApps and overrides the history-based one made
        // earlier in onCreate.
        if(recommendApps.size > 0){
            tv_recommend_site.visibility = View.VISIBLE
        }else {
            tv_recommend_site.visibility = View.GONE
        }
        recommendAdapter!!.replaceAll(recommendApps)
    }

    /**
     * A nested class, not an inner one, so it holds only the activity it was given and calls
     * finish when the delayed post runs.
     */
    private class FinishActivityRunnable constructor(private val activity: SearchActivity) : Runnable {

        override fun run() {
            activity.finish()
        }
    }


    private inner class RecommendItemClickListener : RecommendAdapter.RecommendItemClickCallback {
        override fun onClickItem(position: Int) {
            // Positions outside the current list are ignored.
            if (position in 0 until recommendApps!!.size) {
                val map = mutableMapOf<String,String>()
                map["search_content"] = recommendApps[position].url.trim()
                map["copy_link"] = if (containClipData && position == 0 ) 1.toString() else 0.toString()
                // Keeps site numbering independent of the clipboard entry. With a clipboard entry,
                // the first site is at position 1 and reports 1. Without one, it is at position 0
                // and reports 0 + 1 = 1.
                val number = if (containClipData ) position else position + 1 //获取到是否包含剪切板数据，number+1
                map["number"] = number.toString()
                ServiceLoader.load(IDataTracker::class.java)?.logEvent("search", map )
                onSearch(recommendApps[position].url.trim())
            }
        }
    }

    private inner class RecommendScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // The keyboard is hidden as soon as the user starts dragging the recommendation list.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                KeyboardUtil.hideSoftKeyboard(inputEditText)
            }
        }
    }

    companion object {

        /**
         * Extra keys shared by the launch helpers and onCreate.
         */
        private const val KEY_URL = "SearchActivity.extra_url"
        private const val KEY_FROM_WEBVIEW = "SearchActivity.extra_from_webview"
        const val VIEW_NAME_HEADER_INPUT = "search:head:input"

        fun startActivity(context: Context) {
            // An empty url leaves enterUrl empty, so the input is not prefilled.
            startActivity(context, "")
        }

        fun startActivity(context: Context, url: String?) {
            val intent = Intent(context, SearchActivity::class.java)
            intent.putExtra(KEY_URL, url)
            context.startActivity(intent)
        }

        /**
         * The only helper that sets KEY_FROM_WEBVIEW. It returns the Intent and does not start it,
         * so the caller must launch it.
         */
        fun getIntent(context: Context, url: String?, fromWebView: Boolean): Intent {
            val intent = Intent(context, SearchActivity::class.java)
            intent.putExtra(KEY_URL, url)
            intent.putExtra(KEY_FROM_WEBVIEW, fromWebView)
            return intent
        }
    }


}
