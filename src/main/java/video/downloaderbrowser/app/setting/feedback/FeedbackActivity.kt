/*
 * Implements a feedback screen where the user enters an email address and a message, then sends
 * both to a server. The send icon and the email field's focus listener both use the same
 * `hasValidEmail` check. `sendFeedback` runs its checks in order: email format, then non-empty
 * content, then a five-minute cooldown. The first check that fails shows an alert and stops. When
 * all checks pass, it submits on the IO dispatcher and returns to the main thread to either show
 * the success overlay or toast an error.
 */
package video.downloaderbrowser.app.setting.feedback

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.dt.libbase.util.sp.SpUtils
import me.vd.lib.log.glog.GLog
import me.vd.lib.vdutils.utils.KeyboardUtil
import me.dt.util.toast.ToastUtils
import me.vd.lib.vdutils.utils.UrlUtils

import video.downloaderbrowser.app.R
import video.downloaderbrowser.app.VDApplication
import video.downloaderbrowser.app.base.BaseActivity
import video.downloaderbrowser.app.model.BaseResponse
import video.downloaderbrowser.app.model.vo.request.RequestFeedback
import video.downloaderbrowser.app.network.RetrofitClient
import video.downloaderbrowser.app.util.CryptoUtils

class FeedbackActivity : BaseActivity() {

    /**
     * Wires the title bar so the menu icon becomes the send button and the back icon closes the
     * screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_feedback)

        findViewById<TextView>(R.id.tv_title).setText(R.string.title_feedback)
        findViewById<TextView>(R.id.btn_title_menu).visibility = View.GONE
        findViewById<ImageView>(R.id.iv_menu).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.iv_menu).setImageResource(R.mipmap.icon_feedback_send)
        findViewById<ImageView>(R.id.iv_menu).setOnClickListener(SendClickListener(this))
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(CloseClickListener(this))

        // Email colouring is attached to focus changes rather than text changes, so it updates
        // only when the user leaves the field.
        findViewById<EditText>(R.id.et_email).setOnFocusChangeListener(EmailFocusListener(this))
    }

    /**
     * 校验 email 输入框内容是否为合法邮箱
     */
    private val hasValidEmail: Boolean
        get() {
            // Reads the field on every access, so each caller validates whatever text is present
            // at that moment.
            val email = findViewById<EditText>(R.id.et_email).text.toString()
            return UrlUtils.isEmail(email)
        }

    /**
     * 弹出一个标题 + 内容的提示弹窗，供所有校验失败场景复用
     */
    private fun showAlert(title: String, content: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(content)
            .setPositiveButton(getString(R.string.ok), DismissDialogListener.instance)
            .create()
            .show()
    }

    /**
     * Has no state, so one shared instance can serve every alert; it only dismisses the dialog
     * that was clicked.
     */
    private class DismissDialogListener : DialogInterface.OnClickListener {
        companion object {
            val instance = DismissDialogListener()
        }

        override fun onClick(di: DialogInterface?, i: Int) {
            di?.dismiss()
        }
    }

    private class CloseClickListener(private val activity: FeedbackActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            activity.finish()
        }
    }

    /**
     * Holds the activity so the companion's `sendFeedback` can reach its views and helpers.
     */
    private class SendClickListener(private val activity: FeedbackActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            sendFeedback(activity)
        }
    }

    /**
     * 邮箱输入框失去焦点时根据邮箱是否合法动态调整文字颜色，
     * 与 [sendFeedback] 共用 [hasValidEmail] 校验
     */
    private class EmailFocusListener(private val activity: FeedbackActivity) : View.OnFocusChangeListener {
        /**
         * Gaining focus leaves the colour unchanged; only losing focus re-evaluates it, using the
         * neutral colour when the email is valid and the warning colour when it is not.
         */
        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            if (!hasFocus) {
                activity.findViewById<EditText>(R.id.et_email)
                    .setTextColor(
                        if (activity.hasValidEmail) ContextCompat.getColor(activity, R.color.color_333333)
                        else ContextCompat.getColor(activity, R.color.color_FB4E20)
                    )
            }
        }
    }

    /**
     * Consumes clicks on the success overlay so that views underneath it cannot be tapped through
     * it.
     */
    private class NoOpClickListener : View.OnClickListener {
        companion object {
            val instance = NoOpClickListener()
        }

        override fun onClick(v: View?) {
        }
    }

    private class DoneClickListener(private val activity: FeedbackActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            activity.finish()
        }
    }

    companion object Launcher {
        /**
         * 使用给定的 Context 启动 FeedbackActivity。
         */
        fun start(context: Context) {
            // Starts the screen with no extras, so it always opens with empty fields.
            context.startActivity(Intent(context, FeedbackActivity::class.java))
        }

        /**
         * Passed to `CryptoUtils.encrypt` so that only the encrypted form of the email goes into
         * the request.
         */
        private const val EMAIL_ENCRYPT_KEY =
        "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCPtVpRjZqZAOXHWhorHdW1-bML0uZm1j6eJmUFFsRhhmSOZVi1hmYHIoZ48Ih1ayBekIlZg6qgeOJsfXX10A76MbgoFs5MjK1NyjssaB-vN8y5oht3qIm_JXOsn63W2V9UmNxABKSlCvOYPmo-8PcWQYMW4DcyC4EovvZUOOAZyQIDAQAB"

        fun sendFeedback(activity: FeedbackActivity) {
            if (!activity.hasValidEmail) {
                val title = activity.getString(R.string.feedback_error_email_format_title)
                val content = activity.getString(R.string.feedback_error_email_content)
                activity.showAlert(title, content)
                return
            }

            val contentEt = activity.findViewById<EditText>(R.id.et_content);
            // Trimming means a message made only of whitespace fails the emptiness check.
            val content = contentEt.text.trim()
            if (content.length <= 0) {
                val title = activity.getString(R.string.feedback_error_content_null_title)
                val desc = ""
                activity.showAlert(title, desc)
                return
            }

            // 读取最后一次反馈的时间，5分钟内再发就不让提交
            val lastPushTime = SpUtils.get(activity, "vd_sp", "KEY_FEEDBACK_TIME", 0L) as Long
            // Example: a last send at 1,000,000 ms and a current time of 1,200,000 ms gives
            // 1,000,000 + 300,000 = 1,300,000 ≥ 1,200,000, so the send is blocked. With the
            // default of 0 when no send has been recorded, the left side is 300,000, so the send
            // is allowed.
            if (lastPushTime + 5 * 60 * 1000 >= System.currentTimeMillis()) {
                val title = activity.getString(R.string.feedback_error_time_limit_title)
                val desc = activity.getString(R.string.feedback_error_time_limit_content)
                activity.showAlert(title, desc)
                return
            }
            // The network call runs inside activity.launch with Dispatchers.IO. The result is then handled
            // inside withContext(Dispatchers.Main), because it touches views and shows toasts.
            activity.launch(Dispatchers.IO) {
                // Set only in the catch branch, where it supplies the toast text when no response
                // exists.
                var errorMsg = ""
                val baseResponse: BaseResponse<Any>? = try {
                    // The email is read from the view again inside the coroutine rather than
                    // reusing the value that was validated.
                    val encEmail = CryptoUtils.encrypt(
                        activity.findViewById<EditText>(R.id.et_email).text
                            .toString(), EMAIL_ENCRYPT_KEY
                    )

                    val request = RequestFeedback().apply {
                        this.content = activity.findViewById<EditText>(R.id.et_content).text.toString()
                        this.email = encEmail
                    }

                    // This call is the value of the try expression; any exception from encryption,
                    // request building or the network turns it into null.
                    RetrofitClient.getCoroutineApi().submitFeedback(request.requestBody)
                } catch (e: Exception) {
                    errorMsg = e.message.toString()
                    GLog.d("feed back error = ${e.message}")
                    null
                }
                withContext(Dispatchers.Main) {
                    // A null response or a response that is not successful both fall to the error
                    // branch.
                    if (baseResponse?.isSuccess == true) {
                        // The cooldown timestamp is stored only after a successful send, so a
                        // failed attempt does not start the five-minute wait.
                        SpUtils.put(VDApplication.getInstance(), "vd_sp", "KEY_FEEDBACK_TIME", System.currentTimeMillis())

                        showSendSuccess(activity)
                    } else {
                        // Shows the server's message when a response arrived, and the exception
                        // message otherwise.
                        ToastUtils.showMsg(
                            VDApplication.getInstance(),
                            if (baseResponse != null) baseResponse.msg else errorMsg
                        )
                    }
                }
            }
        }

        private fun showSendSuccess(activity: FeedbackActivity) {
            // Hides the keyboard first so it does not cover the success overlay.
            KeyboardUtil.hideSoftKeyboard(activity.findViewById<EditText>(R.id.et_email))

            activity.findViewById<View>(R.id.inc_success).visibility = View.VISIBLE
            // Removing the send icon means a second submission cannot start from the title bar
            // while the overlay is shown.
            activity.findViewById<ImageView>(R.id.iv_menu).visibility = View.GONE
            // 拦截子布局的点击事件
            activity.findViewById<View>(R.id.inc_success).setOnClickListener(
                NoOpClickListener.instance
            )
            // The overlay's OK button closes the screen.
            activity.findViewById<Button>(R.id.btn_ok).setOnClickListener(
                DoneClickListener(activity)
            )
        }
    }
}
