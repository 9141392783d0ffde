/*
 * Shows the private folder PIN entry screen, with small listener classes that each hold the
 * activity and act on its views. A typed PIN has its format, lockout state and stored password
 * checked on the IO dispatcher. The main thread then either opens NewPrivateFolderActivity and
 * finishes, or shows one of two error labels. Leaving by the toolbar arrow or the system back
 * action ends the private folder session first.
 */
package me.vd.lib.file.manager.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.vd.lib.file.manager.R
import me.vd.lib.file.manager.manager.PrivateFolderManager
import me.vd.lib.file.manager.ui.BaseActivity
import me.vd.lib.file.manager.widget.typeyourpin.TypeYourPinLayout
import me.vd.lib.file.manager.widget.typeyourpin.TypeYourPinListener
import me.vd.lib.vdutils.utils.KeyboardUtil

class InputPinCodeActivity : BaseActivity() {
    companion object {
        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, InputPinCodeActivity::class.java)
            // With SINGLE_TOP plus CLEAR_TOP, an instance already in the task has the activities
            // above it removed and is reused, instead of a second copy being stacked.
            intent.addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lib_file_manager_activity_private_folder_input_password)

        findViewById<TextView>(R.id.tv_title).apply {
            text = getString(R.string.private_folder)
        }
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(BackClickListener(this))
        findViewById<TextView>(R.id.btn_title_menu).visibility = View.GONE

        findViewById<TypeYourPinLayout>(R.id.inputEditView).setTypeYourPinInterface(PinTypedListener(this))
        findViewById<LinearLayout>(R.id.ll_root).setOnClickListener(HideKeyboardClickListener(this))
        findViewById<TextView>(R.id.tv_forget_password).setOnClickListener(ForgetPasswordClickListener(this))
    }

    override fun onResume() {
        super.onResume()

        findViewById<TypeYourPinLayout>(R.id.inputEditView).apply {
            // Clearing runs at once, but the focus request waits 500 ms, so the emptied field is
            // focused afterwards.
            postDelayed({
                requestPinEditTextFocus()
            }, 500L)

            clearInput()
        }
    }

    override fun onBackPressed() {
        // The session is ended before the default back handling closes the screen. The toolbar
        // arrow also routes here through BackClickListener.
        NewPrivateFolderActivity.finishSession(this)
        super.onBackPressed()
    }

    internal class BackClickListener(
        private val activity: InputPinCodeActivity
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            activity.onBackPressed()
        }
    }

    internal class PinTypedListener(
        private val activity: InputPinCodeActivity
    ) : TypeYourPinListener {
        override fun onPinTyped(pin: String) {
            activity.launch {
                // Both flags are written inside the IO block and read only after withContext
                // returns. If the format check fails, both stay false, so a badly formatted PIN
                // shows the ordinary error label.
                var passwordCheckResult = false
                var isErrorTooManyTime = false
                // Password checks run off the main thread
                withContext(Dispatchers.IO) {
                    if (PrivateFolderManager.checkPasswordFormat(pin)) {
                        with(PrivateFolderManager.instant) {
                            // The lockout check comes first. While it reports true, the stored
                            // password is never compared, and the too-many-times flag is set
                            // instead.
                            passwordCheckResult = if (!checkPrivateFolderPasswordInErrorTime()) {
                                checkPrivateFolderPasswordLocal(pin)
                            } else {
                                isErrorTooManyTime = true
                                false
                            }
                        }
                    }
                }
                // The code switches back to the main dispatcher because the view visibility
                // changes below must run on the UI thread.
                withContext(Dispatchers.Main) {
                    if (passwordCheckResult) {
                        // 密码验证成功，进入私密界面
                        NewPrivateFolderActivity.start(activity)
                        // Finishing removes the PIN screen, so going back from the private folder
                        // does not land here again.
                        activity.finish()
                    } else if (isErrorTooManyTime) {
                        // Exactly one of the two error labels is shown, depending on which failure
                        // occurred.
                        activity.findViewById<TextView>(R.id.tv_password_error).visibility =
                            View.GONE
                        activity.findViewById<TextView>(R.id.tv_password_error_too_much_time).visibility =
                            View.VISIBLE
                    } else {
                        activity.findViewById<TextView>(R.id.tv_password_error).visibility =
                            View.VISIBLE
                        activity.findViewById<TextView>(R.id.tv_password_error_too_much_time).visibility =
                            View.GONE
                    }
                }
            }

        }

        override fun onPinUnTyped() {
            // When the PIN is no longer complete, both error labels are hidden, so a stale error
            // does not stay visible while the user retypes.
            activity.findViewById<TextView>(R.id.tv_password_error).visibility =
                View.GONE
            activity.findViewById<TextView>(R.id.tv_password_error_too_much_time).visibility =
                View.GONE
        }

    }

    internal class HideKeyboardClickListener(
        private val activity: InputPinCodeActivity
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Tapping anywhere on the root layout hides the soft keyboard opened for the PIN
            // field.
            KeyboardUtil.hideSoftKeyboard(activity.findViewById<TypeYourPinLayout>(R.id.inputEditView))
        }

    }

    internal class ForgetPasswordClickListener(
        private val activity: InputPinCodeActivity
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Recovery opens on top of this screen without finishing it.
            RecoverPrivateFolderActivity.start(activity)
        }

    }
}
