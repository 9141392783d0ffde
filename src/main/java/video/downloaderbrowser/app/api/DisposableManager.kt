/*
 * Keeps one CompositeDisposable per string key; both methods are synchronized on this object.
 */
package video.downloaderbrowser.app.api

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Keeps the Rx subscriptions of each screen (keyed by its class name) so they are disposed when
 * the screen goes away.
 */
object DisposableManager {
    private val disposables = HashMap<String, CompositeDisposable>()

    @JvmStatic
    @Synchronized
    fun addDisposable(key: String, d: Disposable) {
        disposables.getOrPut(key) { CompositeDisposable() }.add(d)
    }

    @JvmStatic
    @Synchronized
    fun clear(key: String) {
        // The entry is removed before it is disposed, so a later add under the same key gets a new
        // composite, not a disposed one that would dispose the addition at once.
        disposables.remove(key)?.dispose()
    }
}
