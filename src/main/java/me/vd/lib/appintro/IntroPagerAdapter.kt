/*
 * Supplies the intro pages to a ViewPager. Each page is inflated from a layout, filled from the
 * PagerData at its position and added to the container. The inflated view itself serves as the
 * page key. After layout, the background image and the animation are resized to a fixed
 * width-to-height ratio.
 */
package me.vd.lib.appintro

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.airbnb.lottie.LottieAnimationView

class IntroPagerAdapter (
    val context: Context,
    private val arrayList: ArrayList<PagerData>
) : PagerAdapter() {

    /**
     * Indexes the list directly, so a position outside 0 until getCount throws
     * IndexOutOfBoundsException.
     */
    fun getData(position: Int): PagerData {
        return arrayList[position]
    }

    override fun getCount(): Int {
        return arrayList.size
    }

    /**
     * Identity comparison works because instantiateItem returns the page view itself as its key.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }



    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val layout = LayoutInflater
            .from(context)
            .inflate(R.layout.lib_app_intro_activity_app_intro_item, container, false) as ViewGroup
        val item = arrayList[position]
        layout.findViewById<TextView>(R.id.title).setText(item.titleRes)
        val imageBackground = layout.findViewById<ImageView>(R.id.imageView)
        imageBackground.setImageResource(item.backgroundRes)
        applyAspectRatio(imageBackground)

        val lottieAnimationView = layout.findViewById<LottieAnimationView>(R.id.lottileView)
        lottieAnimationView.setAnimation(item.animationRaw)
        applyAspectRatio(lottieAnimationView)
        container.addView(layout)
        return layout
    }

    private var selectedPosition = -1
    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        super.setPrimaryItem(container, position, obj)
        if(selectedPosition != position){
            selectedPosition = position
        }
    }

    /**
     * Posting defers sizing until after layout, when the width is known. Height becomes width /
     * 1.17 truncated, so a width of 400 gives a height of 341.
     */
    private fun applyAspectRatio(view: ImageView){
        view.post(object : Runnable {
            override fun run() {
                view.layoutParams.width = view.width
                val value = ((view.width / 1.17).toInt())
                view.layoutParams.height = value
                view.requestLayout()
            }
        })
    }

    /**
     * Removes the view that instantiateItem added, so pages the pager releases leave the
     * container.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View?)
    }
}
