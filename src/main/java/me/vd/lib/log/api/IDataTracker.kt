package me.vd.lib.log.api

/**
 * 统计接口，按照各自业务需要自定义需添加的统计接口
 */
interface IDataTracker {
    /**
     * 视频事件
     * @param eventName 事件名称
     * @param videoUrl 视频地址
     * @param originUrl 来源页面地址
     */
    fun onDTEvent(eventName: String, videoUrl: String, originUrl: String? = "") {}

    /**
     * 视频事件
     * @param eventName 事件名称
     * @param videoUrl 视频地址
     * @param originUrl 来源页面地址
     * @param videoType 视频类型
     * @param contentSize 大小信息
     */
    fun onDTEvent(eventName: String, videoUrl: String, originUrl: String? = "", videoType: String?, contentSize: String?)

    /**
     * 推荐网站点击事件
     * @param url 网站地址
     */
    fun onLogRecommandEvent(url: String) {}

    /**
     * 推荐网站点击事件
     * @param url 网站地址
     * @param name 网站名称
     */
    fun onLogRecommandEvent(url: String, name: String)

    /**
     * 添加书签监控事件
     * @param url 书签地址
     */
    fun addBookMark(url: String) {
    }


    /**
     * 页面浏览监控
     * @param pageName 页面名称
     */
    fun onPageView(pageName: String)

    /**
     * 基础埋点监控
     * @param datas 数据
     */
    fun onDT(eventName: String, datas: Map<String, Any?>){}

    /**
     * 加载网页监控
     * @param url 网页地址
     */
    fun onLoadUrl(url: String)

    /**
     * 广告监控接口
     * @param eventName 广告事件
     * @param adType 广告类型
     * @param adProviderType 广告提供方类型
     */
    fun onADEvent(eventName: String, adType: String?, adProviderType: String?)

    /**
     * 切换tab统计
     * @param eventName 事件名称
     * @param tabName Tab名称
     */
    fun onTabChangeEvent(eventName: String, tabName: String)

    /**
     * 视频返回上一页埋点
     * @param prePageName 从哪个页面来
     * @param videoName 视频名称
     */
    fun onVideoBack(prePageName: String, videoName: String)

    /**
     * 通用的页面事件记录
     * @param eventName 事件名称，建议使用EventNames中定义的事件名称常量或先添加到EventNames的常量
     * @param params 事件参数（Map）
     */
    fun logEvent(eventName: String, params: Map<String, String>?)
}
