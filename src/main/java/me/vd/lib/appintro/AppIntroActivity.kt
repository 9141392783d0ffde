/*
 * Shows a three-page intro in a ViewPager with a page indicator, a close icon and an action
 * button. The companion startActivity launches it and can skip the launch based on
 * AppIntroPrefs.shouldShowIntro. onCreate builds the PagerData list, hands it to IntroPagerAdapter
 * and keeps the adapter in viewPagerAdapter. The page listener and NextClickListener read that
 * adapter to relabel the button and to detect the last page. Every exit goes through finish, which
 * stores true under keyShowAppIntro, and back presses do nothing.
 */
package me.vd.lib.appintro

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import me.vd.lib.appintro.prefs.AppIntroPrefs
import me.vd.lib.ui.widget.viewpager.indicator.IndicatorView

class AppIntroActivity : AppCompatActivity() {

    companion object {
        /**
         * call this function to open Intro
         */
        fun startActivity(context: Context?) {
            // Passing false means the stored preference is never consulted and the intro always
            // opens.
            startActivity(context, false)
        }
        /**
         * call this function to open Intro
         * @param checkOnlyShowOnce if true, it will not open the Intro screen if it has been shown before.
         *
         */
        fun startActivity(context: Context?, checkOnlyShowOnce: Boolean) {
            // A null context makes the call a no-op.
            if (context == null) return
            if (checkOnlyShowOnce) {
                // With checkOnlyShowOnce set, a true result from shouldShowIntro suppresses the
                // launch, and only a false result falls through to start the activity.
                if (AppIntroPrefs.shouldShowIntro(context)) {
                    return
                }
            }
            val intent = Intent(context, AppIntroActivity::class.java)
            context.startActivity(intent)
        }
    }


    /**
     * Assigned in onCreate before the pager gets it; read by pageChangeListener and
     * NextClickListener for the page count and each page's data.
     */
    var viewPagerAdapter: IntroPagerAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.lib_app_intro_activity_app_intro)
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.setText(R.string.lib_app_intro_app_intro_title)
        findViewById<ImageView>(R.id.iv_close).setOnClickListener(CloseClickListener(this))
        // INVISIBLE keeps the icon's space in the layout while hiding it; the icon is shown only
        // when shouldShowIntro returns true.
        findViewById<ImageView>(R.id.iv_close).visibility =
            if (AppIntroPrefs.shouldShowIntro(this)) View.VISIBLE else View.INVISIBLE


        findViewById<Button>(R.id.action).setOnClickListener(NextClickListener(this))

        // List order is pager order; only the last entry uses the done label, matching
        // NextClickListener, which finishes on the last index.
        val data = ArrayList<PagerData>()
        data.add(
            PagerData(R.string.lib_app_intro_app_intro_step1,
                R.drawable.lib_app_intro_ic_app_intro_step_1,
                R.raw.lib_app_intro_app_intro_step_1,
                R.string.lib_app_intro_app_intro_next
            )
        )
        data.add(
            PagerData(R.string.lib_app_intro_app_intro_step2,
                R.drawable.lib_app_intro_ic_app_intro_step_2,
                R.raw.lib_app_intro_app_intro_step_2,
                R.string.lib_app_intro_app_intro_next
            )
        )
        data.add(
            PagerData(R.string.lib_app_intro_app_intro_step3,
                R.drawable.lib_app_intro_ic_app_intro_step_3,
                R.raw.lib_app_intro_app_intro_step_3,
                R.string.lib_app_intro_app_intro_done
            )
        )
        val adapter = IntroPagerAdapter(this, data)
        // Stored before being attached, so onPageSelected can already read it when the pager
        // reports a page.
        this.viewPagerAdapter = adapter
        findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(pageChangeListener)

        // One dimension drives the indicator: dot height and gap equal it and the selected slider
        // is twice as wide, so a value of 8 gives a selected width of 16.
        val sliderWidth = resources.getDimension(R.dimen.lib_app_intro_dp_8)
        val normalColor = resources.getColor(R.color.lib_app_intro_color_normal)
        val selectColor = resources.getColor(R.color.lib_app_intro_color_selected)
        val indicator = findViewById<IndicatorView>(R.id.indicatorView)
            .setSliderColor(normalColor, selectColor)
            .setSliderWidth(sliderWidth, sliderWidth * 2)
            .setSliderHeight(sliderWidth)
            .setSlideMode(4)
            .setSliderGap(sliderWidth)
            .setIndicatorStyle(4)
        // Binds the indicator to the same pager that holds the adapter, so the dots follow page
        // changes.
        indicator.setupWithViewPager(findViewById(R.id.viewPager))
    }

    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        var selectedPosition = 0
        var scrollState = -1;
        var homePageSelected = true
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            if (homePageSelected && scrollState == ViewPager.SCROLL_STATE_DRAGGING && positionOffset == 0f && position == (viewPagerAdapter?.count?.minus(1) ?: 0) && (selectedPosition == (viewPagerAdapter?.count?.minus(1) ?: 0) || selectedPosition == 0)) {
                homePageSelected = false
            }
        }

        // Relabels the action button from the selected page's actionRes and falls back to the
        // empty-label string if the adapter is not set.
        override fun onPageSelected(position: Int) {
            selectedPosition = position
            val item = viewPagerAdapter?.getData(position)
            findViewById<Button>(R.id.action)
                .setText(item?.actionRes ?: R.string.lib_app_intro_app_intro_empty)
        }

        override fun onPageScrollStateChanged(state: Int) {
            scrollState = state
            homePageSelected = true
        }
    }

    /**
     * Not calling super means the system back action never closes the intro; leaving takes the
     * close icon or the last-page action.
     */
    override fun onBackPressed() {
        // Back press is ignored on this screen
    }

    /**
     * Both exit paths, the close icon and the last-page action, call finish, so the flag is
     * written once here; apply() saves without blocking.
     */
    override fun finish() {
        super.finish()
        AppIntroPrefs.getPrefs(this).edit().putBoolean(AppIntroPrefs.keyShowAppIntro, true).apply()
    }
}

/**
 * Closes the intro from any page, not only the last.
 */
private class CloseClickListener(
    private val activity: AppIntroActivity
) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.finish()
    }
}

/**
 * Finishes on the last index and otherwise advances one page; with 3 pages, currentItem 2 equals 3
 * - 1 and finishes. With no adapter, the target index is -1 and never matches, so the click only
 * advances.
 */
private class NextClickListener(private val activity: AppIntroActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val vpView = activity.findViewById<ViewPager>(R.id.viewPager)
        if (vpView.currentItem == (activity.viewPagerAdapter?.count ?: 0) - 1) {
            //last item
            activity.finish()
        } else {
            vpView.currentItem = ++vpView.currentItem
        }
    }
}
