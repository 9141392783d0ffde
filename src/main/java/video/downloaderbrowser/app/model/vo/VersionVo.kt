package video.downloaderbrowser.app.model.vo

/**
 * Only showDialog has a default, so every other field must be passed, even as null. Force and
 * current versions come as separate code and name pairs, each of which may be null.
 */
data class VersionVo(
    // 强制升级 Version Code
    val forceVersionCode: Int?,
    // 强制升级 Version Name
    val forceVersionName: String?,
    // 当前最新 Version Code
    val curVersionCode: Int?,
    // 当前最新 Version Name
    val curVersionName: String?,
    // 是否显示弹窗
    val showDialog : Boolean = false,
    // EC 是 弹窗 标题
    val dialogTitle: String?,
    // EC 是 弹窗 副标题
    val dialogSubTitle: String?,
    // EC 是 弹窗 左上角 图标
    val dialogIcon: String?,
    // EC 是 弹窗 内容
    val dialogContent: String?,
    // EC 是 弹窗 底部按钮文案
    val buttonText: String?,
    // EC 是 弹窗 底部按钮任务
    val buttonTask: String?,
)
