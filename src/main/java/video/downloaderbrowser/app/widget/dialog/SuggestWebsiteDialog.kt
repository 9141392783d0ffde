/*
 * Shows a bottom dialog with a title, a text and a four-column grid of recommended websites taken
 * from the app config. Picking a site hands its model to the dialog's listener and closes the
 * dialog. title and content are read only when the content view is built, so they must be set
 * before that happens.
 */
package video.downloaderbrowser.app.widget.dialog

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.VDApplication
import video.downloaderbrowser.app.model.home.HomeWebsiteModel
import video.downloaderbrowser.app.widget.dialog.website.WebsiteAdapter

class SuggestWebsiteDialog : BottomFragmentDailog() {

    private var rootView: View? = null
    var title: String = ""
    var content: String = ""

    var listener: OnWebsiteSelectedListener? = null

    override fun createContentView(): View {

        val inflate = LayoutInflater.from(context).inflate(R.layout.dialog_suggest_website, null)

        rootView = inflate

        val tvTitle = inflate.findViewById<TextView>(R.id.tvDialogTitle)
        tvTitle.text = title
        val tvContent = inflate.findViewById<TextView>(R.id.tvDialogContent)
        tvContent.text = content

        inflate.findViewById<ImageView>(R.id.ivDialogClose).setOnClickListener {
            dismiss()
        }

        val recyclerView = inflate.findViewById<RecyclerView>(R.id.recyclerView)
        val websiteGroupList = VDApplication.getAppConfig().listRecommendApp

        recyclerView.layoutManager = GridLayoutManager(context, 4)

        // context!! throws if the dialog has no context when the view is built.
        val websiteAdapter = WebsiteAdapter(context!!, websiteGroupList)
        // The click listener gets the same list as the adapter, so a grid position maps straight
        // to its model.
        websiteAdapter.listener = WebsiteItemClickListener(this, websiteGroupList)
        recyclerView.adapter = websiteAdapter

        return inflate
    }

    interface OnWebsiteSelectedListener {
        fun onWebsiteSelected(item: HomeWebsiteModel)
    }

    class WebsiteItemClickListener(
        private val dialog: SuggestWebsiteDialog,
        private val list: List<HomeWebsiteModel>
    ) : WebsiteAdapter.OnWebsiteSelectedListener {

        /**
         * Every click closes the dialog. A position outside the list, such as 6 for a list of six,
         * skips the callback but still dismisses.
         */
        override fun onWebsiteClick(position: Int) {
            if (position in 0..<list.size) {
                val config = list[position]
                dialog.listener?.onWebsiteSelected(config)
            }

            dialog.dismiss()
        }

    }

}
