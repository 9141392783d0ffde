/*
 * Fetches the IP region through Retrofit on the IO scheduler and delivers the answer on the main
 * thread through a DataCallback. Only a response whose status is exactly "success" reaches
 * onResult. Any other status, or a network or parsing error, calls onComplete instead, so an
 * onComplete without a prior onResult means no region was obtained.
 */
package video.downloaderbrowser.app.businessmodule.ipregion

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import video.downloaderbrowser.app.api.IpRegionService
import video.downloaderbrowser.app.businessmodule.DataCallback
import video.downloaderbrowser.app.model.IpRegionModel
import video.downloaderbrowser.app.network.RetrofitClient

object IpRegionLoader {
    fun loadRegion(reason: String?, callback: DataCallback<IpRegionModel>) {
        val service = RetrofitClient.createService(
            IpRegionService::class.java
        )
        // A null reason is sent as an empty string.
        service.getIpRegion(reason ?: "").subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<IpRegionModel> {
                override fun onSubscribe(d: Disposable) {}
                override fun onNext(value: IpRegionModel) {
                    if (value.status == "success") {
                        callback.onResult(value)
                    } else {
                        callback.onComplete()
                    }
                }

                override fun onError(e: Throwable) {
                    callback.onComplete()
                }

                // Stream completion adds nothing, because onNext has already reported either way.
                override fun onComplete() {}
            })
    }
}
