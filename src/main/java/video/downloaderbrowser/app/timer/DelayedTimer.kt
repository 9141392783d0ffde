/*
 * Calls a callback once on the main thread after a fixed delay, using an RxJava timer. The
 * subscription is stored so that cancel can drop a delay that has not fired yet. After its single
 * tick the timer completes and clears its own reference through cancel.
 */
package video.downloaderbrowser.app.timer

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class DelayedTimer(private val delayMillis: Long) {
    interface DelayCallback {
        fun onDelayElapsed()
    }

    /**
     * Set in onSubscribe, and set back to null by cancel after the tick, an error or an explicit
     * cancel.
     */
    private var disposable: Disposable? = null
    fun schedule(callback: DelayCallback?) {
        Observable.timer(delayMillis, TimeUnit.MILLISECONDS)
            .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Long> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(value: Long) {
                    callback?.onDelayElapsed()
                }

                override fun onError(e: Throwable) {
                    cancel()
                }

                override fun onComplete() {
                    cancel()
                }
            })
    }

    /**
     * Repeated calls, or calls before schedule, only leave the field null.
     */
    fun cancel() {
        if (disposable != null) {
            disposable!!.dispose()
        }
        disposable = null
    }
}
