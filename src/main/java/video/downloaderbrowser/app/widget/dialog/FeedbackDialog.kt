/*
 * Shows a dialog for a page URL, either a plain report that no video was found or, on pages the
 * app config lists as video-list or video-search pages, a centred guide with an animation and
 * three hint lines. The constructor sorts the URL into dialogType once. That value then picks the
 * gravity, the window animation, which ViewStub is inflated and which tracking event each button
 * logs. The feedback button sends the URL and an encrypted contact address to the server on a
 * background coroutine while a LoadingDialog is shown. The result is passed to the optional
 * callback on the main thread, and every click that reaches onClick closes this dialog.
 */
package video.downloaderbrowser.app.widget.dialog

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.airbnb.lottie.LottieAnimationView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.glog.GLog
import me.vd.lib.service.loader.ServiceLoader
import me.vd.lib.vdutils.utils.DensityUtils

import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.VDApplication
import video.downloaderbrowser.app.network.RetrofitClient
import video.downloaderbrowser.app.model.BaseResponse
import video.downloaderbrowser.app.model.vo.request.RequestFeedback
import video.downloaderbrowser.app.util.CryptoUtils

class FeedbackDialog(private val url: String, private val mContext: Context) : BottomFragmentDailog() , View.OnClickListener {

    interface FeedbackCallback {
        fun onSuccess()
        fun onError(msg: String)
    }

    /**
     * When this is null, the feedback result is dropped once the loading dialog closes.
     */
    var callback: FeedbackCallback? = null

    /**
     * Used by the system to re-create the dialog after a rotation. That copy has no page or
     * callback, so it closes at once (onCreate).
     */
    constructor() : this("", VDApplication.get())

    // 0: other page, 1: video list page, 2: video search page
    private var dialogType: Int = 0

    /**
     * Entries in the exact lists must equal the URL, and the other lists match by substring. List
     * pages are checked first, so a URL matching both kinds becomes 1. For example, url
     * "m/playlist/7" with a list_video_pages entry "playlist" gives 1, and the search lists are
     * never consulted.
     */
    init {
        var type = 0
        val isVideoList = VDApplication.getAppConfig().downloadConfig.list_video_pages_exact.firstOrNull {
            it == url
        }
        type = if (isVideoList != null) {
            1
        } else if (VDApplication.getAppConfig().downloadConfig.list_video_pages.firstOrNull {
                url.contains(it)
            } != null) {
            1
        } else {
            0
        }
        if (type == 0) {
            val isVideoSearch = VDApplication.getAppConfig().downloadConfig.search_video_pages_exact.firstOrNull {
                it == url
            }
            type = if (isVideoSearch != null) {
                2
            } else if (VDApplication.getAppConfig().downloadConfig.search_video_pages.firstOrNull {
                    url.contains(it)
                } != null) {
                2
            } else {
                // No search entry matched either, so the page stays type 0.
                type
            }
        }

        dialogType = type
    }

    /**
     * The plain report sits at the bottom of the screen, and both guides are centred.
     */
    override fun getGravity(): Int {
        return if(dialogType==0){
            Gravity.BOTTOM
        }else{
            Gravity.CENTER
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // With showsDialog set to false, the fragment does not create or show a window for
            // this empty copy before it is removed.
            showsDialog = false
            dismiss()
        }
    }

    override fun getWindowAnimations(): Int {
        return if (dialogType == 0) {
            super.getWindowAnimations()
        } else {
            // Guides use the platform's standard dialog animation instead of the base class's.
            android.R.style.Animation_Dialog
        }
    }


    companion object {
    }

    /**
     * Only the stub for the current type is inflated. ivDialogClose exists only in the plain
     * layout and btnGotIt only in the guide layout, while both layouts provide btnFeedback. The
     * close id comes from a different R class, and onClick matches it against that same class.
     */
    override fun createContentView(): View? {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_feedback, null)
        if (dialogType == 0) {
            view.findViewById<ViewStub>(R.id.vs_normal_feedback).inflate()
            view.findViewById<View>(R.id.btnFeedback).setOnClickListener(this)
            view.findViewById<View>(vid.videodownloader.free.R.id.ivDialogClose).setOnClickListener(this)
        } else {
            view.findViewById<ViewStub>(R.id.vs_special_feedback).inflate()
            view.findViewById<View>(R.id.btnFeedback).setOnClickListener(this)
            view.findViewById<View>(R.id.btnGotIt).setOnClickListener(this)
            if (dialogType == 1) {
                // The intro area is 200dp tall for list guides and 160dp for search guides. dp2px
                // converts these values to pixels for the screen density.
                view.findViewById<ConstraintLayout>(R.id.contentIntro).layoutParams.height = DensityUtils.dp2px(mContext, 200F)
                view.findViewById<ImageView>(R.id.iv_video_list).visibility = View.VISIBLE
                view.findViewById<LottieAnimationView>(R.id.lottileView).setAnimation(R.raw.feedback_video_list_anim)
                view.findViewById<TextView>(R.id.tv_guide_1).text = getString(R.string.download_video_list_guide_1)
                view.findViewById<TextView>(R.id.tv_guide_2).text = getString(R.string.download_video_list_guide_2)
                view.findViewById<TextView>(R.id.tv_guide_3).text = getString(R.string.download_video_list_guide_3)
            } else {
                view.findViewById<ImageView>(R.id.iv_video_search).visibility = View.VISIBLE
                view.findViewById<ConstraintLayout>(R.id.contentIntro).layoutParams.height = DensityUtils.dp2px(mContext, 160F)
                view.findViewById<LottieAnimationView>(R.id.lottileView).setAnimation(R.raw.feedback_video_search_anim)
                view.findViewById<TextView>(R.id.tv_guide_1).text = getString(R.string.download_video_search_guide_1)
                view.findViewById<TextView>(R.id.tv_guide_2).text = getString(R.string.download_video_search_guide_2)
                view.findViewById<TextView>(R.id.tv_guide_3).text = getString(R.string.download_video_search_guide_3)
            }
        }

        return view
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Closing the plain report logs the same event as "got it" on a type 0 page.
            vid.videodownloader.free.R.id.ivDialogClose -> {
                ServiceLoader.load(IDataTracker::class.java)?.logEvent("guide_novideo_gotit", null)
            }
            R.id.btnFeedback -> {
                val eventName = when (dialogType) {
                    1 -> {
                        "guide_videolist_feedback"
                    }
                    2 -> {
                        "guide_search_feedback"
                    }
                    else -> {
                        "web_feedback"
                    }
                }
                val builder = mutableMapOf<String, String>()
                // The tracking event carries the page URL under the key "website".
                builder["website"] = url
                ServiceLoader.load(IDataTracker::class.java)?.logEvent(eventName, builder)
                val requestFeedback = RequestFeedback()
                var email = "support@mail.example"
                val sourcePubKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCPtVpRjZqZAOXHWhorHdW1-bML0uZm1j6eJmUFFsRhhmSOZVi1hmYHIoZ48Ih1ayBekIlZg6qgeOJsfXX10A76MbgoFs5MjK1NyjssaB-vN8y5oht3qIm_JXOsn63W2V9UmNxABKSlCvOYPmo-8PcWQYMW4DcyC4EovvZUOOAZyQIDAQAB"
                // The contact address is encrypted with the embedded public key by CryptoUtils
                // before it goes into the request. The server receives only the encrypted text.
                email = CryptoUtils.encrypt(email,sourcePubKey)
                // The reported content is the page URL itself.
                requestFeedback.content = url
                requestFeedback.email =  email
                // The loading dialog uses this fragment's context, which must still be attached
                // here. The dialog is captured by the coroutine, so it stays open after dismiss()
                // below and is closed only when the request finishes.
                val dialog = LoadingDialog(context!!)
                dialog.show()
                // A network failure calls onError once, after switching contexts, because reply
                // stays null.
                GlobalScope.launch(context = Dispatchers.IO) {
                    // This stays empty when the call returns without throwing, so a failed reply
                    // with no msg reaches onError as an empty string.
                    var errorMsg = ""
                    var reply: BaseResponse<Any>? = null
                    try {
                        reply = RetrofitClient.getCoroutineApi().submitFeedback(requestFeedback.requestBody)
                    } catch (e: Exception) {
                        errorMsg = e.message.toString()
                        GLog.d("feed back error = ${e.message}")
                    }
                    // The loading dialog and the callback both run on the main thread.
                    withContext(Dispatchers.Main) {
                        dialog.dismiss()
                        if (reply != null && reply.isSuccess) {
                            callback?.onSuccess()
                        } else {
                            // The server's message takes priority, and the exception text is used
                            // only when there is no reply message.
                            callback?.onError(reply?.msg?:errorMsg)
                        }
                    }
                }

            }
            R.id.btnGotIt -> {
                val eventName = when(dialogType){
                    1->{
                        "guide_videolist_gotit"
                    }
                    2->{
                        "guide_search_gotit"
                    }
                    else->{
                        "guide_novideo_gotit"
                    }
                }
                ServiceLoader.load(IDataTracker::class.java)?.logEvent(eventName , null)
            }
        }
        // This runs for every handled click, including feedback, right after the request starts
        // rather than after it completes.
        dismiss()
    }
}
