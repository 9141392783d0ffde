/*
 * Base observer for BaseResponse streams: it registers each subscription under the context's class
 * name, logs every response as JSON, and passes data on to onSuccess only when the response
 * reports success. Unsuccessful responses go to showToast, which subclasses may override, while
 * stream errors are only logged.
 */
package video.downloaderbrowser.app.network

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonParser

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import me.dt.util.toast.ToastUtils

import me.vd.lib.log.glog.GLog

import video.downloaderbrowser.app.VDApplication
import video.downloaderbrowser.app.api.DisposableManager
import video.downloaderbrowser.app.model.BaseResponse

open class BaseObserver<T>(private val context: Context? = null) :
    Observer<BaseResponse<T>> {

    override fun onSubscribe(d: Disposable) {
        // With no context, the Disposable is not registered with DisposableManager.
        context?.let {
            DisposableManager.addDisposable(it.javaClass.toString(), d)
        }
    }

    override fun onNext(entity: BaseResponse<T>) {
        val json = Gson()
            .toJson(entity)
        GLog.i("BaseObserver  " + JsonParser().parse(json).toString())

        if (entity.isSuccess) {
            onSuccess(entity.data)
        } else {
            showToast(entity.result, entity.msg)
        }
    }

    override fun onComplete() {
        GLog.i("BaseObserver  complete")
    }

    override fun onError(throwable: Throwable) {
        GLog.i("BaseObserver  $throwable")
    }

    open fun showToast(code: Int?, msg: String?) {
        // The default ignores code and shows the server message through the application instance.
        ToastUtils.show(VDApplication.getInstance(), msg)
    }

    open fun onSuccess(data: T?) {}
}
