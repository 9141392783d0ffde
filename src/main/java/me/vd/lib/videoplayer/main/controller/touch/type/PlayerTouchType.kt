package me.vd.lib.videoplayer.main.controller.touch.type

/**
 * Which setting a drag gesture is adjusting; NONE means no gesture is active.
 */
enum class PlayerTouchType {
    NONE, //无
    TOUCH_PROGRESS, //进度
    TOUCH_LIGHT, //亮度
    TOUCH_VOLUME,//音量
}
