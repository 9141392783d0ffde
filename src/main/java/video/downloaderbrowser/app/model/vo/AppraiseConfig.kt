package video.downloaderbrowser.app.model.vo

/**
    download : 2,  多少次下载
    minOpenTime : 3,
    maxOpenTime : 10,
    maxShowRateTime : 3, 最大弹窗次数
    showTimeInterval : 3,
 */
data class AppraiseConfig(
    val download: Int = 2,
    val minOpenTime: Int = 3,
    val maxOpenTime: Int = 10,
    val maxShowRateTime: Int = 3,
    val showTimeInterval: Int = 3
)
