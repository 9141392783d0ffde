/*
 * Adds an ad entry to the picture list screen from the file manager library. After the library
 * creates the view, enabled ads make the diversion block visible and show the tag only when config
 * allows. A click on the block records an event and opens the configured ad.
 */
package video.downloaderbrowser.app.file.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import me.vd.lib.file.manager.ui.fragment.PictureListFragment
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.service.loader.ServiceLoader
import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.businessmodule.ad.AdConfig
import video.downloaderbrowser.app.launcher.AdLauncher

/**
 * 文件模块 PictureListFragment 的改版
 * 增加 广告入口
 */
class CustomPictureListFragment(inSelect: Boolean) : PictureListFragment(inSelect) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // super must run first because cl_diversion_root and iv_ad_tag belong to the layout it
        // builds; with ads disabled the fragment behaves exactly like the library version.
        super.onViewCreated(view, savedInstanceState)

        if (AdConfig.isAdEnabled()) {
            // ① 显示广告模块
            val label = requireView().findViewById<ConstraintLayout>(R.id.cl_diversion_root)
            label.setVisibility(View.VISIBLE)
            // ② 显示广告标签
            val ad_tag = requireView().findViewById<ImageView>(R.id.iv_ad_tag)
            ad_tag.setVisibility(if (AdConfig.isAdTagVisible()) View.VISIBLE else View.GONE)
            // ③ 设置广告模块 点击事件
            val btnFind = requireView().findViewById<ConstraintLayout>(R.id.cl_diversion_root)
            btnFind.setOnClickListener(AdClickListener(this))
        }
    }

    /** 广告点击事件 */
    private class AdClickListener(val holder : CustomPictureListFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            // 数据统计
            val dataTracker: IDataTracker? = ServiceLoader.load(
                IDataTracker::class.java
            )
            // With no tracker implementation loaded, only the logging is skipped; context!! throws
            // if the click arrives after the fragment has detached.
            dataTracker?.logEvent("file_ad1", null)
            // 启动广告
            AdLauncher.openAd(holder.context!!, AdConfig.getAdId())
        }
    }

}
