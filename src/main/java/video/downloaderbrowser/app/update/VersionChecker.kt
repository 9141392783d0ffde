/*
 * Asks the config API for config type 3 using the device's country, or an empty string when the
 * model or country is missing, plus the app type. The call runs on the IO scheduler and results
 * reach the given observer on the main thread.
 */
package video.downloaderbrowser.app.update

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import me.vd.lib.site.center.SiteCenterManager
import video.downloaderbrowser.app.VDApplication
import video.downloaderbrowser.app.network.BaseObserver
import video.downloaderbrowser.app.network.RetrofitClient

object VersionChecker {
    fun fetchVersion(observer: BaseObserver<String>) {
        RetrofitClient.getConfigApi().getConfigByType(VDApplication.get().getDeviceModel()?.country ?: "", SiteCenterManager.APP_TYPE, 3)
            .subscribeOn(Schedulers.io())
            //subscribeOn: 用来设置被观察者的线程
            .observeOn(AndroidSchedulers.mainThread())
            //observeOn: 用于选择观察者的线程
            .subscribe(observer)
    }
}
