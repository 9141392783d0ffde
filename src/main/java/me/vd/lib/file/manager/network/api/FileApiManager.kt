/*
 * A process-wide singleton keeps the backend host and user id, tracks the most recently resumed
 * activity through lifecycle callbacks, and supplies one OkHttp interceptor. init must run first:
 * it sets the host and registers the callbacks that fill currentActivity. For each request, the
 * interceptor lets background requests through untouched and fails at once when offline. Otherwise
 * it asks fileActionCallback to show a loading dialog before the call and to dismiss it
 * afterwards, on the main thread and only when the current activity is a BaseActivity. A failure
 * shows a network-error toast and rethrows.
 */
package me.vd.lib.file.manager.network.api

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.dt.libbase.mmkv.MmkvHelper
import me.dt.util.system.network.NetworkUtils
import me.vd.lib.file.manager.AppInfo
import me.vd.lib.file.manager.R
import me.vd.lib.file.manager.ui.BaseActivity
import me.vd.lib.log.glog.GLog
import me.dt.util.toast.ToastUtils
import okhttp3.Interceptor
import okhttp3.Response
import retrofit2.HttpException

class FileApiManager private constructor() : Application.ActivityLifecycleCallbacks {
    /**
     * Created once and shared by every client that calls getHttpClientInterceptor; it holds this
     * manager so it can read currentActivity and fileActionCallback when a request runs.
     */
    @get:JvmName("interceptor") private val httpClientInterceptor: Interceptor by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
        HttpClientInterceptor(this)
    }

    @Volatile
    var fileActionCallback: FileBrowserCallback? = null

    @Volatile
    var userId: Long = 0

    /**
     * Written by the lifecycle callbacks and read only inside the interceptor's Dispatchers.Main
     * blocks, so both sides run on the main thread.
     */
    private var currentActivity: Activity? = null

    @Volatile
    var host: String = ""

    /**
     * The backend host setting KEY_HOST (HostActivity) wins over the given host, which is its default.
     */
    @Synchronized
    fun init(host: String, userId: Long) {
        this.host = MmkvHelper.getInstance().getString("KEY_HOST", host)
        this.userId = userId
        // If AppInfo has no context, the callbacks are not registered, currentActivity stays null
        // and the interceptor never shows or dismisses a loading dialog.
        AppInfo.getInstance().context?.let { context ->
            (context.applicationContext as Application).registerActivityLifecycleCallbacks(this)
        }
    }

    fun getHttpClientInterceptor(): Interceptor {
        return httpClientInterceptor
    }

    override fun onActivityResumed(activity: Activity) {
        // Keeps the last resumed activity. This reference is cleared when that activity is
        // destroyed.
        currentActivity = activity
    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityDestroyed(activity: Activity) {
        // Checks identity so that destroying an older activity after a newer one has resumed does
        // not clear the newer reference.
        if (currentActivity === activity) {
            currentActivity = null
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {

    }

    private class HttpClientInterceptor constructor(
        private val manager: FileApiManager
    ) : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val path = chain.request().url().toString()

            // Background requests skip the offline check, the loading dialog and the error toasts.
            if (PrivateFolderHttpService.checkBackgroundRequest(path)) {
                //check background request
                GLog.d("background request")
                return chain.proceed(chain.request())
            }

            if (!NetworkUtils.isNetworkAvailable(AppInfo.getInstance().context)) {
                // The toast is only posted here, and the exception below is thrown at once, so the
                // request never reaches the network.
                GlobalScope.launch {
                    withContext(Dispatchers.Main) {
                        //network error tips
                        ToastUtils.showMsg(
                            AppInfo.getInstance().context,
                            AppInfo.getInstance().context.getString(R.string.private_folder_network_error)
                        )
                    }
                }
                throw IOException("network is not available")
            }
            try {
                // The show request is launched without waiting, so chain.proceed starts before the
                // dialog appears.
                GlobalScope.launch {
                    withContext(Dispatchers.Main) {
                        val activity = manager.currentActivity as? BaseActivity
                        if (activity != null) {
                            manager.fileActionCallback?.onShowLoadingDialog(activity)
                        }
                    }
                }
                // Any response that arrives, whatever its HTTP status code, takes this path and
                // only dismisses the dialog.
                val response = chain.proceed(chain.request())

                GlobalScope.launch {
                    withContext(Dispatchers.Main) {
                        val activity = manager.currentActivity as? BaseActivity
                        if (activity != null) {
                            manager.fileActionCallback?.onDismissLoadingDialog(activity)
                        }
                    }
                }
                return response
            } catch (e: IOException) {
                // Dismisses the dialog opened before chain.proceed, so a failed call does not
                // leave it on screen.
                GlobalScope.launch {
                    withContext(Dispatchers.Main) {
                        val activity = manager.currentActivity as? BaseActivity
                        if (activity != null) {
                            manager.fileActionCallback?.onDismissLoadingDialog(activity)
                        }
                    }
                }
                GlobalScope.launch {
                    withContext(Dispatchers.Main) {
                        //network error tips
                        ToastUtils.showMsg(
                            AppInfo.getInstance().context,
                            AppInfo.getInstance().context.getString(R.string.private_folder_network_error)
                        )
                    }
                }
                // The original exception becomes the cause of a new IOException, so callers still
                // receive an IOException.
                throw IOException(e)
            } catch (e: HttpException) {
                GlobalScope.launch {
                    withContext(Dispatchers.Main) {
                        val activity = manager.currentActivity as? BaseActivity
                        if (activity != null) {
                            manager.fileActionCallback?.onDismissLoadingDialog(activity)
                        }
                    }
                }
                GlobalScope.launch {
                    withContext(Dispatchers.Main) {
                        //network error tips
                        ToastUtils.showMsg(
                            AppInfo.getInstance().context,
                            AppInfo.getInstance().context.getString(R.string.private_folder_network_error)
                        )
                    }
                }
                throw HttpException(e.response())
            }
        }
    }

    companion object {
        fun getInstance() = instance
        /**
         * The synchronized lazy creates only one instance even when several threads touch it
         * first; Kotlin reads it through getInstance and Java through instance().
         */
        @get:JvmName("instance") val instance: FileApiManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            FileApiManager()
        }
    }
}
