/*
 * Feeds the home screen list by mapping each model class to a view type, inflating a layout for
 * that type and then binding the layout's views from the model. getItemViewType and createView
 * must agree on the numeric codes, and bindView again branches on the model's class. One
 * HomeClickHelper is created lazily on the first bind and shared by every row, so all rows use its
 * click listener. Visibility of the question label, ad views and the see-all entry is read from
 * stored preferences, ad flags and app config on every bind, so a rebind reflects their current
 * values.
 */
package video.downloaderbrowser.app.home.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import me.dt.libbase.base.view.list.adapter.BaseMultiTypeAdapter
import me.dt.libbase.base.view.recycler.adapter.ItemViewHolder
import me.dt.libbase.mmkv.MmkvHelper
import me.vd.lib.vdutils.utils.DensityUtils
import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.VDApplication
import video.downloaderbrowser.app.businessmodule.ad.AdConfig
import video.downloaderbrowser.app.model.home.HomeAdModel
import video.downloaderbrowser.app.model.home.HomeDiversionModel
import video.downloaderbrowser.app.model.home.HomeGridItemModel
import video.downloaderbrowser.app.model.home.HomeHeaderModel
import video.downloaderbrowser.app.model.home.HomeWebsiteModel
import video.downloaderbrowser.app.util.DividerOptionsProvider
import video.downloaderbrowser.app.util.itemdecoration.ListDividerDecoration
import video.downloaderbrowser.app.util.itemdecoration.SpacingDecoration

class HomeAdapter<T>(listData: List<T?>, private val context: Context) : BaseMultiTypeAdapter<T>(listData) {

    /**
     * Null until the first non-null bind, then reused for every row. Each header bind overwrites
     * its labelView with that header's label view.
     */
    private var headerHelper: HomeClickHelper? = null

    /**
     * Codes must match createView's branches. For example, a HomeAdModel gives 3, which inflates
     * holder_home_ad. Any other object, including null, gives 1000, which inflates
     * holder_home_pic.
     */
    override fun getItemViewType(obj: T?): Int {
        return when (obj) {
            is HomeHeaderModel -> 1
            is HomeGridItemModel -> 2
            is HomeAdModel -> 3
            is HomeDiversionModel -> 4
            else -> 1000
        }
    }

    override fun createView(parent: ViewGroup?, viewType: Int): View {
        return when (viewType) {
            // attachToRoot is false because the RecyclerView attaches the row view itself.
            1 -> LayoutInflater.from(context).inflate(R.layout.holder_home_header, parent, false)
            2 -> LayoutInflater.from(context).inflate(R.layout.holder_home_grid_item, parent, false)
            3 -> LayoutInflater.from(context).inflate(R.layout.holder_home_ad, parent, false)
            4 -> LayoutInflater.from(context).inflate(R.layout.holder_home_diversion_new, parent, false)
            else -> LayoutInflater.from(context).inflate(R.layout.holder_home_pic, parent, false)
        }
    }

    override fun bindView(holder: ItemViewHolder?, obj: Any?) {
        // A null holder or model makes the bind a no-op, and no helper is created.
        if (holder == null || obj == null) return
        if (headerHelper == null) {
            headerHelper = HomeClickHelper(context)
        }
        // Turns the nullable field into a non-null local for the branches below.
        val helper = headerHelper ?: throw NullPointerException()
        // HomeAdModel and unknown objects match no branch, so their inflated views are left as the
        // layout defines them.
        when (obj) {
            is HomeHeaderModel -> {
                // Stored on the shared helper so its click handling can reach this header's
                // question label.
                helper.labelView = holder.convertView.findViewById(R.id.vgLabelQuestion)
                val searchTv: TextView = holder.convertView.findViewById(R.id.tvHomeSearch)
                searchTv.setOnClickListener(helper.clickListener)
                val labelQuestionView: View = holder.convertView.findViewById(R.id.vgLabelQuestion)
                labelQuestionView.setOnClickListener(helper.clickListener)
                // The preference defaults to true, so the label shows until that key is stored as
                // false.
                helper.labelView?.visibility = if (MmkvHelper.getInstance().getBoolean("KEY_HOME_QUESTION_VISIBILITY", true)) View.VISIBLE else View.GONE
                // With ads on, the ad frame and diversion image are shown and the star is hidden
                // with its listener cleared, so only the image takes clicks here. The ad tag
                // follows its own flag.
                if (AdConfig.AdFlags.isAdShown) {
                    holder.convertView.findViewById<View>(R.id.fl_ad).visibility = View.VISIBLE
                    holder.convertView.findViewById<View>(R.id.ivDiversionHomeHeader).visibility = View.VISIBLE
                    if (AdConfig.AdFlags.isAdTagShown) {
                        holder.convertView.findViewById<View>(R.id.ivAdTag).visibility = View.VISIBLE
                    } else {
                        holder.convertView.findViewById<View>(R.id.ivAdTag).visibility = View.GONE
                    }
                    holder.convertView.findViewById<View>(R.id.ivStar).visibility = View.GONE
                    val imageClickView: View = holder.convertView.findViewById(R.id.ivDiversionHomeHeader)
                    imageClickView.setOnClickListener(helper.clickListener)
                    val starView: View = holder.convertView.findViewById(R.id.ivStar)
                    starView.setOnClickListener(null)
                } else {
                    // Only the frame is hidden; its child views keep whatever visibility an
                    // earlier bind gave them.
                    holder.convertView.findViewById<View>(R.id.fl_ad).visibility = View.GONE
                }

                val lottie: LottieAnimationView = holder.convertView.findViewById(R.id.ivHomePic)
                // A new toggle listener and resize runnable are made on each bind. post queues the
                // resize on the view's message queue, so it runs after this bind returns.
                lottie.setOnClickListener(HomeClickHelper.LottieToggleClickListener(lottie))
                lottie.post(HomeClickHelper.LottieResizeRunnable(lottie))
            }
            is HomeGridItemModel -> {
                val linearLayout: View = holder.convertView.findViewById(R.id.seeAllLl)
                linearLayout.visibility = if (VDApplication.getAppConfig().showSiteCenterEntry) View.VISIBLE else View.GONE
                val recyclerView = holder.convertView.findViewById<RecyclerView>(vid.videodownloader.free.R.id.recyclerView)
                // Converts 7 dp to pixels, for example 21 px at a density of 3.0.
                val dividerSize = DensityUtils.dp2px(helper.context, 7.0f)
                if (recyclerView != null) {
                    val paint = Paint()
                    // The transparent paint makes the divider take up its stroke width as space
                    // without drawing anything visible.
                    paint.strokeWidth = dividerSize.toFloat()
                    paint.color = Color.TRANSPARENT
                    paint.isAntiAlias = true
                    // Builder options are set directly on its fields
                    val builder = ListDividerDecoration.FlexibleDividerBuilder(recyclerView.context)
                    builder.provider = DividerOptionsProvider()
                    builder.showLastDivider = true
                    // Decorations from an earlier bind are removed first, so a recycled holder
                    // keeps a single divider and a single spacing decoration.
                    while (recyclerView.itemDecorationCount > 0) recyclerView.removeItemDecorationAt(0)
                    recyclerView.addItemDecoration(builder.paint(paint).build())
                }

                // Spacing of 9 dp, for example 27 px at a density of 3.0.
                val spacingSize = DensityUtils.dp2px(helper.context, 9.0f)
                if (recyclerView != null) {
                    val paint = Paint()
                    paint.strokeWidth = spacingSize.toFloat()
                    paint.color = Color.TRANSPARENT
                    paint.isAntiAlias = true
                    // Added after the removal loop above, so each bind leaves exactly the divider
                    // followed by this spacing decoration.
                    recyclerView.addItemDecoration(SpacingDecoration.SpacingDecorationBuilder(recyclerView.context).paint(paint).build())
                }

                val list = obj.listGridItem
                // A null list becomes an empty grid. A new adapter is built on each bind rather
                // than updating the old one.
                val adapter = WebsiteAdapter(list ?: emptyList(), recyclerView.context)
                // Four columns, so for example 10 sites fill three rows with 2 in the last.
                recyclerView.layoutManager = GridLayoutManager(recyclerView.context, 4)
                recyclerView.adapter = adapter
                holder.convertView.findViewById<TextView>(R.id.tvTitle).text = obj.title
                holder.convertView.findViewById<View>(vid.videodownloader.free.R.id.seeAllLl).setOnClickListener(helper.clickListener)
            }
            is HomeDiversionModel -> {
                // The resource strings are parsed as HTML markup, and they fill tv1 to tv3 in the
                // order item 3, item 1, item 2.
                holder.convertView.findViewById<TextView>(R.id.tv1).text = Html.fromHtml(helper.context.resources.getString(R.string.diversion_dialog_content_item_3))
                holder.convertView.findViewById<TextView>(R.id.tv2).text = Html.fromHtml(helper.context.resources.getString(R.string.diversion_dialog_content_item_1))
                holder.convertView.findViewById<TextView>(R.id.tv3).text = Html.fromHtml(helper.context.resources.getString(R.string.diversion_dialog_content_item_2))
                // The whole row is clickable, and the click is routed through the shared helper.
                holder.convertView.setOnClickListener(HomeClickHelper.HomeAdClickListener(helper))
                // The ad tag's visibility follows the same flag as the header's tag.
                holder.convertView.findViewById<View>(R.id.iv_ad_tag).visibility = if (AdConfig.AdFlags.isAdTagShown) View.VISIBLE else View.GONE
            }
        }
    }
}
