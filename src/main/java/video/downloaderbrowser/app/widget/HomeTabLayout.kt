/*
 * Draws a bottom tab bar with a home tab and a file tab. Tapping a tab logs a tracking event when
 * a tracker service is available. It then calls selectTab, which recolors the labels, swaps the
 * icons and passes the index to tabChangeListener, with 0 for home and 1 for files. Calling
 * selectTab directly does the same without logging.
 */
package video.downloaderbrowser.app.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import me.vd.lib.log.api.IDataTracker
import me.vd.lib.service.loader.ServiceLoader

import video.downloaderbrowser.app.R

class HomeTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private lateinit var ivHomeIcon: ImageView // 首页控制变换tab icon
    private lateinit var ivFileIcon: ImageView // 文件页控制变换tab icon
    private lateinit var tvHomeName: TextView // 首页控制变换tab name
    private lateinit var tvFileName: TextView // 文件页控制变换tab ui
    /**
     * Holds the single listener; setting a new one replaces the previous one.
     */
    var tabChangeListener: OnTabChangeListener? = null // 内容变换监听

    /**
     * ServiceLoader.load may return null, and the safe call then skips logging while the tab still
     * switches.
     */
    private val clickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.vgHome -> {
                // 点击主页
                ServiceLoader.load(IDataTracker::class.java)?.logEvent("click_home_tab", null)
                selectTab(0)
            }

            R.id.vgFile -> {
                // 点击文件页
                ServiceLoader.load(IDataTracker::class.java)?.logEvent("click_file_tab", null)
                selectTab(1)
            }

            else -> selectTab(2)
        }
    }

    init {
        View.inflate(context, R.layout.view_home_tab_layout, this).apply {
            ivHomeIcon = findViewById(R.id.ivHomeIcon)
            ivFileIcon = findViewById(R.id.ivFileIcon)

            tvHomeName = findViewById(R.id.tvHomeName)
            tvFileName = findViewById(R.id.tvFileName)

            val vgHome = findViewById<ViewGroup>(R.id.vgHome)
            val vgFile = findViewById<ViewGroup>(R.id.vgFile)
            vgHome.setOnClickListener(clickListener)
            vgFile.setOnClickListener(clickListener)
        }
    }

    /**
     * Colors are updated first and the listener is called second. The listener is notified for
     * every index, including those updateTabColors ignores.
     */
    fun selectTab(tabIndex: Int) {
        updateTabColors(tabIndex)
        tabChangeListener?.onTabChanged(tabIndex)
    }

    /**
     * Colors are resolved on each call. Only 0 and 1 have cases, so any other index leaves both
     * tabs looking as they were.
     */
    private fun updateTabColors(tabIndex: Int) {
        val selectedColor = ContextCompat.getColor(context, R.color.color_selected_tab)
        val unselectedColor = ContextCompat.getColor(context, R.color.color_999999)

        when (tabIndex) {
            // 首页
            0 -> {
                tvHomeName.setTextColor(selectedColor)
                tvFileName.setTextColor(unselectedColor)
                ivHomeIcon.setImageResource(R.mipmap.icon_tab_home)
                ivFileIcon.setImageResource(R.mipmap.icon_tab_file_unselect)
            }

            // 文件列表
            1 -> {
                tvHomeName.setTextColor(unselectedColor)
                tvFileName.setTextColor(selectedColor)
                ivHomeIcon.setImageResource(R.mipmap.icon_tab_home_unselect)
                ivFileIcon.setImageResource(R.mipmap.icon_tab_file)
            }
        }
    }


    /**
     * position is the same index that was passed to selectTab.
     */
    interface OnTabChangeListener {
        fun onTabChanged(position: Int)
    }
}
