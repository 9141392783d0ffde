/*
 * Lets the user request recovery of the private-folder password by entering an email address.
 * Editing the email field hides the error label and enables the recover button only while the text
 * is not blank. Tapping recover runs the request through PrivateFolderManager on the IO
 * dispatcher, then switches to Main to show either a non-cancelable success dialog that closes the
 * screen or an error message. The activity-level success flag is set by the background work, and
 * once it is true further recover taps are ignored.
 */
package me.vd.lib.file.manager.ui.activity

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.vd.lib.file.manager.R
import me.vd.lib.file.manager.manager.PrivateFolderManager
import me.vd.lib.file.manager.ui.BaseActivity
import me.vd.lib.log.glog.GLog
import me.vd.lib.vdutils.utils.KeyboardUtil
import me.dt.util.toast.ToastUtils

class RecoverPrivateFolderActivity : BaseActivity() {
    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, RecoverPrivateFolderActivity::class.java))
        }
    }

    /**
     * Written from the IO block after a recovery attempt and read by RecoverClickListener; once
     * true it stays true for the life of this activity.
     */
    var success = false

    private val emailWatcher = EmailTextWatcher()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lib_file_manager_activity_recover_private_folder_password)
        findViewById<TextView>(R.id.tv_title).text =
            getString(R.string.private_folder_recover_title)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(BackClickListener())
        findViewById<TextView>(R.id.btn_title_menu).visibility = View.GONE
        findViewById<EditText>(R.id.et_email).addTextChangedListener(emailWatcher)
        findViewById<Button>(R.id.btn_recover).setOnClickListener(RecoverClickListener())
        // After 300 ms the field takes focus and the soft keyboard is shown, so the user can type
        // without tapping first.
        findViewById<EditText>(R.id.et_email).postDelayed(FocusRequestRunnable(), 300)
    }

    private fun recoverPrivateFolderPassword() {
        launch {
            // This local shadows the field and is what the Main block reads. It and errorCode keep
            // their defaults when the format check fails or an exception is thrown, which sends
            // the flow to updateErrorInfo with code 0.
            var success = false
            var errorCode = 0
            withContext(Dispatchers.IO) {
                // A badly formatted email returns before any request is made; success stays false,
                // so the user sees the format error instead.
                if (!PrivateFolderManager.checkEmailFormat(findViewById<EditText>(R.id.et_email).text.toString())) {
                    return@withContext
                }
                try {
                    success =
                        PrivateFolderManager.getInstant().findPrivateFolderPwd(findViewById<EditText>(
                            R.id.et_email).text.toString())
                    this@RecoverPrivateFolderActivity.success = success
                    // The code is read from the manager after the call, so it describes this
                    // attempt.
                    errorCode = PrivateFolderManager.getInstant().errorCode
                    GLog.d("errorCode = $errorCode")
                    println("errorCode = $errorCode")

                } catch (e: Exception) {
                    GLog.e(e.message)
                }

            }
            // UI work must run on the main thread, so the result is handled here after the IO
            // block finishes.
            withContext(Dispatchers.Main) {
                if(success){
                    showSuccessContent()
                }else{
                    updateErrorInfo(errorCode)
                }
            }
        }
    }

    private fun showSuccessContent(){
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.private_folder_retrieve_password_success_title))
            .setMessage(getString(R.string.private_folder_retrieve_password_success_content))
            .setPositiveButton(getString(R.string.ok), SuccessDialogClickListener(this))
            .setCancelable(false)
            .create().show()
    }

    /**
     * A too-frequent code shows only a toast and leaves the label hidden. Any other code shows the
     * label, choosing the message by re-checking the field's current text: the format message if
     * it fails, otherwise the not-set message.
     */
    private fun updateErrorInfo(errorCode:Int) {
        if (errorCode == PrivateFolderManager.ERROR_CODE_OPERATE_TOO_FREQUENT) {
            ToastUtils.showMsg(this,getString( R.string.private_folder_error_operate_too_frequent))
            return
        }
        findViewById<TextView>(R.id.tv_email_error).visibility = View.VISIBLE
        if (!PrivateFolderManager.checkEmailFormat(findViewById<EditText>(R.id.et_email).text.toString())) {
            findViewById<TextView>(R.id.tv_email_error).text =
                getString(R.string.private_folder_error_email_format)
        }else{
            findViewById<TextView>(R.id.tv_email_error).text =
                getString(R.string.private_folder_error_email_not_set)
        }
    }

    inner class EmailTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        /**
         * Typing after an error clears it straight away; e.g. entering "  " hides the label but
         * leaves the button disabled.
         */
        override fun afterTextChanged(s: Editable?) {
            findViewById<TextView>(R.id.tv_email_error).visibility = View.GONE
            setRecoverBtnEnable()
        }
    }

    inner class BackClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            finish()
        }

    }

    inner class RecoverClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            if(success) return;
            recoverPrivateFolderPassword()
        }

    }

    inner class FocusRequestRunnable : Runnable {
        override fun run() {
            findViewById<EditText>(R.id.et_email).requestFocus()
            KeyboardUtil.showSoftKeyboard(findViewById<EditText>(R.id.et_email))
        }

    }

    private fun setRecoverBtnEnable() {
        // isBlank treats whitespace-only input as empty, so a field holding only spaces keeps the
        // button disabled.
        findViewById<Button>(R.id.btn_recover).isEnabled = !findViewById<EditText>(R.id.et_email).text.toString().isBlank()
    }

    /**
     * A nested class that receives the activity through its constructor; OK dismisses the dialog,
     * then closes the screen.
     */
    class SuccessDialogClickListener(private val activity:RecoverPrivateFolderActivity) : DialogInterface.OnClickListener{
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
            activity.finish()
        }

    }
}
