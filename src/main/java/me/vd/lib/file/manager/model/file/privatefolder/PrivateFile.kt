package me.vd.lib.file.manager.model.file.privatefolder

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * 加密文件实体
 */
@Entity(tableName = "private_file")
class PrivateFile {

    /**
     * 是否选中
     */
    @Ignore
    var isChecked:Boolean = false

    /**
     * id
     */
    var uid:Long = 0

    /**
     * 文件创建时间
     */
    var createTime:Long = 0

    /**
     * 是否删除
     */
    var delete:Int = 0

    /**
     * 是否需要同步
     */
    var needSync:Int = 0

    /**
     * 媒体文件文件大小
     */
    var mediaSize:Long = 0

    /**
     * 媒体文件文件拍摄时间
     */
    var mediaCreateTime:Long = 0

    /**
     * 视频时长
     */
    var videoPlayTime:Long = 0

    /**
     * 音频时长。
     */
    var audioPlayTime:Long = 0

    /**
     * 媒体文件，宽。
     */
    var width:Int = 0

    /**
     * 媒体文件，高。
     */
    var height:Int = 0

    /**
     * 文件的后缀名。
     */
    var suffix:String = ""

    /**
     * 原文件地址
     */
    var oriFilePathName:String = ""

    /**
     * 存在私密空间的文件地址
     */
    @PrimaryKey
    var filePathName:String = ""

    /**
     * 媒体文件类型
     */
    var mediaType:String = "unknown"

    /**
     * 媒体文件文件名称
     */
    var mediaName:String = ""

    /**
     * 媒体文件专辑
     */
    var mediaAlbum:String = ""

    /**
     * 图片地址
     */
    var thumbPath:String = ""

    /**
     * 视频缩略图
     */
    var videoThumbPath:String = ""
}
