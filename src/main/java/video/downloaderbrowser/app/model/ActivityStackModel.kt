/*
 * Counts started activities, clamped so it never drops below zero, and keeps the current and
 * previous activity names.
 */
package video.downloaderbrowser.app.model

/**
 * Activity 对象
 */
class ActivityStackModel {

    //保存前后台状态
    var startActivityCount = 0

    //最新运行的activity
    var curActivityName: String = ""

    //上一个activity
    var preActivityName: String = ""

    fun reduceStartCount() {
        startActivityCount--
        if (startActivityCount < 0) {
            startActivityCount = 0
        }
    }

    fun plusStartCount() {
        startActivityCount++
    }

    fun updateActivityName(name: String) {
        // Copy before overwriting, or the previous name is lost.
        preActivityName = curActivityName
        curActivityName = name
    }
}
