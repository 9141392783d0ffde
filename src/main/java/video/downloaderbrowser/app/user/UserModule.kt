/*
 * Keeps the registered user, loading it from MMKV under "user" and creating it with a signed
 * register call when none exists. registerUser runs only when it is not already running, the
 * network is up, storage permission is granted and the user id is still 0. On success the user is
 * stored, cached, and used to set up the file API and analytics. isRegistering is set before the
 * request and cleared on success, error or toast, so onNetworkChanged and the permission grant can
 * retry later.
 */
package video.downloaderbrowser.app.user

import io.reactivex.android.schedulers.AndroidSchedulers
import me.dt.libbase.mmkv.MmkvHelper
import me.dt.util.system.network.NetworkUtils
import me.vd.lib.file.manager.network.api.FileApiManager
import me.vd.lib.log.DTUtil
import me.dt.libbase.json.JsonParser
import video.downloaderbrowser.app.AnalyticsInitializer
import video.downloaderbrowser.app.VDApplication
import video.downloaderbrowser.app.model.vo.UserVO
import video.downloaderbrowser.app.model.vo.request.RequestRegister
import video.downloaderbrowser.app.model.vo.request.RequestRegisterSign
import video.downloaderbrowser.app.network.BaseObserver
import video.downloaderbrowser.app.network.RetrofitClient
import video.downloaderbrowser.app.util.AppUtils
import video.downloaderbrowser.app.util.ReflectUtils
import video.downloaderbrowser.app.util.SignHelper

class UserModule {

    /**
     * Cache filled by getUser on first use and replaced after a successful registration.
     */
    private var currentUser: UserVO? = null

    @Volatile
    var isRegistering: Boolean = false

    companion object {
        val instance: UserModule by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            UserModule()
        }
    }

    /**
     * At creation, a user that is already stored tags analytics with its user id and the device
     * id.
     */
    init {
        val user = getUser()
        user?.let {
            DTUtil.initFlurryUserInfo(it.userId, VDApplication.get().getDeviceModel().deviceId)
        }
    }

    /** A network change retries the registration (it runs only when online and not registered). */
    fun onNetworkChanged() {
        registerUser()
    }

    /**
     * 0 means no user, and registerUser only registers in that case.
     */
    fun getUserId(): Long {
        return getUser()?.userId ?: 0
    }

    /**
     * While nothing is cached, each call parses the stored JSON again.
     */
    private fun getUser(): UserVO? {
        if (null == currentUser) {
            val userStr = MmkvHelper.getInstance().getString("user", "")
            currentUser = JsonParser.fromJson(userStr, UserVO::class.java)
        }
        return currentUser
    }

    /**
     * Checks run from the cheapest to the one that needs storage. Any failed check returns without
     * a request, leaving the flag unchanged.
     */
    @Synchronized
    fun registerUser() {
        if (isRegistering) {
            return
        }
        if (!NetworkUtils.isNetworkAvailable(VDApplication.getInstance())) {
            return
        }
        if (!AppUtils.isGranted) {
            return
        }
        if (0L != getUserId()) {
            return
        }

        // Set before the request, so a second call returns early while the first is still waiting
        // for a response.
        isRegistering = true

        val deviceModel = VDApplication.get().getDeviceModel() ?: return
        val requestRegister = RequestRegister()
        requestRegister.initRequestRegister(deviceModel)
        val requestRegisterSign = RequestRegisterSign()
        requestRegisterSign.nonceStr = SignHelper.generateNonce()
        requestRegisterSign.timestamp = System.currentTimeMillis()
        // The signature covers the register fields plus the nonce and timestamp. Then copyFields
        // moves those fields onto the signed object, which copyFields does only if
        // RequestRegisterSign is RequestRegister or a subclass of it.
        requestRegisterSign.sign = SignHelper.sign(requestRegister.toMap(), SignHelper.SIGN_KEY, requestRegisterSign.nonceStr, requestRegisterSign.timestamp.toString())
        ReflectUtils.copyFields(requestRegisterSign, requestRegister)

        // The request runs on the io scheduler and the callbacks run on the main thread, so the
        // flag is reset on the main thread.
        RetrofitClient.getConfigApi().register(requestRegisterSign.requestBody)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<UserVO>() {
                override fun onSuccess(userVO: UserVO?) {
                    super.onSuccess(userVO)
                    if (null != userVO) {
                        // Persisted before the cache is set, so a later process reads the same
                        // user through getUser.
                        MmkvHelper.getInstance().put("user", JsonParser.toJson(userVO))
                        currentUser = userVO
                        FileApiManager.getInstance().init("https://files.example/vu/", userVO.userId)
                        DTUtil.initFlurryUserInfo(userVO.userId, deviceModel.deviceId)
                        AnalyticsInitializer.init()
                    }
                    // Cleared on every outcome, including a null body, so a later network change
                    // can try again.
                    isRegistering = false
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    isRegistering = false
                }

                override fun showToast(code: Int?, msg: String?) {
                    super.showToast(code, msg)
                    isRegistering = false
                }
            })
    }
}
