package video.downloaderbrowser.app.businessmodule

/**
 * Callback delivering a result of type T, then a completion signal.
 */
interface DataCallback<T> {
    /**
     * 拿到数据的回调
     * @param data 数据
     */
    fun onResult(data: T)

    /**
     * 操作完成的回调
     */
    fun onComplete()
}
