/*
 * Declares the hooks a file browser hands off to its host: show and dismiss a loading dialog,
 * return a media list for a load type id, build the list adapter, react to a media item click with
 * its full list and position, and encode a string.
 */
package me.vd.lib.file.manager.network.api

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import me.vd.lib.file.manager.model.file.MediaModel
import me.vd.lib.ui.widget.adapter.BaseMultiItemAdapter

/**
 * 文件浏览器的回调
 */
interface FileBrowserCallback {

    /**
     * 加载对话框的显示与关闭
     */
    fun onShowLoadingDialog(activity: AppCompatActivity)
    /**
     * Takes the same activity as onShowLoadingDialog, so the host can close the dialog it opened.
     */
    fun onDismissLoadingDialog(activity: AppCompatActivity)

    /**
     * 修改添加数据
     * @param list 数据
     * @param loadTypeId 加载类型 id
     */
    fun onMediaUpdate(loadTypeId:Int, list: List<MediaModel>):List<MediaModel>

    /**
     * 数据适配器
     */
    fun onCreateFileAdapter(list: List<MediaModel>, context: Context): BaseMultiItemAdapter<MediaModel>

    /**
     * Media 的点击事件
     */
    fun onFileContentClick(activity: Context, currData: MediaModel, fullList: List<MediaModel>, position: Int)

    /**
     * 对字符串进行编码
     */
    fun encode(oriStr: String):String
}
