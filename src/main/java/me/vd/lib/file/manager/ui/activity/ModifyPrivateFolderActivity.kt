/*
 * Screen for changing the private-folder password, with fields for the current password, the new
 * password and its confirmation. Each field is checked when it loses focus, and the confirm button
 * is enabled only while all three fields hold non-blank text. On confirm, a coroutine checks the
 * format and the match, then calls resetPrivateFolderPwd on the IO dispatcher and switches back to
 * Main to show a success dialog or error markers. Resets that the manager rejects are counted in
 * errorTime, and after more than three of them a retrieve-password link to
 * RecoverPrivateFolderActivity appears.
 */
package me.vd.lib.file.manager.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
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

class ModifyPrivateFolderActivity : BaseActivity() {

    /**
     * Counts resets that resetPrivateFolderPwd returned false for; format failures and exceptions
     * are not counted. It only grows while this activity lives.
     */
    var errorTime = 0

    /**
     * Maps each input's view id to its title label, so focus changes can highlight the right
     * title; filled in onCreate.
     */
    private val titleViews = mutableMapOf<Int, View>()

    /**
     * One listener shared by all three inputs; the view passed in decides which title or check
     * applies.
     */
    private val focusChangeListener = object : View.OnFocusChangeListener {

        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            // Every title is disabled first and then the focused field's title is re-enabled, so
            // at most one title is enabled at a time.
            if (hasFocus) {
                clearTitleEnable()
                v?.id?.let { titleViews[it] }?.apply {
                    isEnabled = true
                }
            } else {
                // The focused-out view is compared with each input to pick that field's check; any
                // other view matches no branch and nothing happens.
                when (v) {
                    findViewById<EditText>(R.id.et_current_password) -> {
                        checkCurrentPassword()
                    }

                    findViewById<EditText>(R.id.et_password) -> {
                        checkNewPassword()
                    }

                    findViewById<EditText>(R.id.et_password_again) -> {
                        checkConfirmPassword()
                    }
                }
            }
        }
    }

    private val passwordTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

        // Any edit in any of the three fields recomputes whether the confirm button is enabled.
        override fun afterTextChanged(s: Editable?) {
            setConfirmBtnEnable()
        }

    }

    /**
     * Empty text is still run through checkPasswordFormat here, unlike checkNewPassword. INVISIBLE
     * keeps the row's space in the layout, so other views do not shift.
     */
    private fun checkCurrentPassword() {
        val et = findViewById<EditText>(R.id.et_current_password)
        if (PrivateFolderManager.checkPasswordFormat(et.text.toString())) {
            findViewById<LinearLayout>(R.id.ll_current_password_error).visibility = View.INVISIBLE
        } else {
            findViewById<LinearLayout>(R.id.ll_current_password_error).visibility = View.VISIBLE
        }
    }

    /**
     * An empty new password hides the error (GONE), so leaving the field blank is not flagged;
     * only non-empty text that fails the format shows it.
     */
    private fun checkNewPassword() {
        if (findViewById<EditText>(R.id.et_password).text.toString().length == 0 || PrivateFolderManager.checkPasswordFormat(
                findViewById<EditText>(R.id.et_password).text.toString()
            )
        ) {
            findViewById<TextView>(R.id.tv_password_error).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_password_error).visibility = View.VISIBLE
        }
    }

    /**
     * Only compares the new password with its confirmation, so two empty fields count as a match.
     */
    private fun checkConfirmPassword() {
        if (passwordsMatch()) {
            findViewById<TextView>(R.id.tv_password_again_error).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_password_again_error).visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lib_file_manager_activity_modify_private_folder_password)
        findViewById<TextView>(R.id.tv_title).apply {
            text = getString(R.string.private_folder_modify_title)
        }
        findViewById<ImageView>(R.id.iv_back).apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    finish()
                }

            })
        }
        findViewById<TextView>(R.id.btn_title_menu).apply {
            visibility = View.GONE
        }

        // Must be filled before any input can gain focus, or the focus listener finds no title to
        // enable.
        titleViews[R.id.et_current_password] = findViewById<TextView>(R.id.tv_current_password_title)
        titleViews[R.id.et_password] = findViewById<TextView>(R.id.tv_new_password_title)
        titleViews[R.id.et_password_again] = findViewById<TextView>(R.id.tv_password_again_title)

        findViewById<EditText>(R.id.et_current_password).setOnFocusChangeListener(focusChangeListener)
        findViewById<EditText>(R.id.et_password).setOnFocusChangeListener(focusChangeListener)
        findViewById<EditText>(R.id.et_password_again).setOnFocusChangeListener(focusChangeListener)

        findViewById<EditText>(R.id.et_current_password).addTextChangedListener(passwordTextWatcher)
        findViewById<EditText>(R.id.et_password).addTextChangedListener(passwordTextWatcher)
        findViewById<EditText>(R.id.et_password_again).addTextChangedListener(passwordTextWatcher)

        findViewById<TextView>(R.id.tv_retrieve_password).apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    RecoverPrivateFolderActivity.start(this@ModifyPrivateFolderActivity)
                }

            })
        }

        findViewById<Button>(R.id.btn_confirm).apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    modifyPrivateFolder()
                }

            })
        }

        // Posted with a 300 ms delay, so focus and the soft keyboard are requested after onCreate
        // has returned rather than during it.
        findViewById<EditText>(R.id.et_current_password).postDelayed({
            findViewById<EditText>(R.id.et_current_password).requestFocus()
            KeyboardUtil.showSoftKeyboard(findViewById<EditText>(R.id.et_current_password))
        }, 300)
    }

    /**
     * Plain case-sensitive string equality, for example "abc" and "ABC" do not match.
     */
    private fun passwordsMatch(): Boolean {
        return findViewById<EditText>(R.id.et_password).text.toString() == findViewById<EditText>(R.id.et_password_again).text.toString()
    }

    private fun modifyPrivateFolder() {
        launch {
            // formatError tells a failed local check apart from a rejection by the manager; in
            // both cases result stays false.
            var formatError = false
            var result = false
            withContext(Dispatchers.IO) {
                if (!PrivateFolderManager.checkPasswordFormat(
                        findViewById<EditText>(R.id.et_current_password).text.toString()
                    )
                ) {
                    formatError = true
                    // Leaving withContext early skips the reset call, so result stays false and
                    // the error path runs with formatError true.
                    return@withContext
                }
                if (!PrivateFolderManager.checkPasswordFormat(
                        findViewById<EditText>(R.id.et_password).text.toString()
                    )
                ) {
                    formatError = true
                    return@withContext
                }
                if (!passwordsMatch()) {
                    formatError = true
                    return@withContext
                }
                // An exception is logged and swallowed. result and formatError both stay false, so
                // the UI shows the same current-password error as a wrong password, but errorTime
                // is not increased.
                try {
                    result = PrivateFolderManager.getInstant().resetPrivateFolderPwd(
                            findViewById<EditText>(R.id.et_current_password).text.toString(),
                            findViewById<EditText>(R.id.et_password).text.toString()
                        )
                    if (!result) {
                        errorTime += 1
                    }
                } catch (e: Exception) {
                    GLog.e(e.message)
                }
            }

            // Switches back to the main dispatcher for the dialog and view visibility changes.
            withContext(Dispatchers.Main) {
                if (result) {
                    showSuccessDialog()
                } else {
                    updateErrorInfo(formatError)
                }
            }
        }
    }

    /**
     * Only the positive button finishes the activity; the dialog's message confirms the change.
     */
    private fun showSuccessDialog() {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.private_folder_modify_password_success))
            .setPositiveButton(getString(R.string.private_folder_got_it)) { dialog, _ ->
                dialog?.dismiss()
                finish()
            }
            .create()
            .show()
    }

    /**
     * When checkFailed is true, the three field checks are rerun so each failing field shows its
     * own error. Otherwise the manager rejected or threw, so the current-password error row is
     * shown. Example: at errorTime 3 the retrieve link stays INVISIBLE; at errorTime 4 it becomes
     * VISIBLE.
     */
    private fun updateErrorInfo(checkFailed: Boolean) {
        if (checkFailed) {
            checkCurrentPassword()
            checkNewPassword()
            checkConfirmPassword()
        } else {
            findViewById<LinearLayout>(R.id.ll_current_password_error).visibility = View.VISIBLE
            if (errorTime > 3) {
                findViewById<TextView>(R.id.tv_retrieve_password).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.tv_retrieve_password).visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Resets all mapped titles to disabled; called before enabling the newly focused one.
     */
    private fun clearTitleEnable() {
        titleViews.forEach {
            it.value.isEnabled = false
        }
    }

    /**
     * Whitespace-only text counts as blank, so for example "  " in any field keeps the button
     * disabled. Format and match are not checked here.
     */
    private fun setConfirmBtnEnable() {
        findViewById<Button>(R.id.btn_confirm).isEnabled =
                !findViewById<EditText>(R.id.et_current_password).text.toString()
                    .isNullOrBlank() &&
                        !findViewById<EditText>(R.id.et_password).text.toString()
                            .isNullOrBlank() &&
                        !findViewById<EditText>(R.id.et_password_again).text.toString()
                            .isNullOrBlank()
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            // Starts the screen with no extras; all input comes from the user.
            val intent = Intent(context, ModifyPrivateFolderActivity::class.java)
            context.startActivity(intent)
        }
    }
}
