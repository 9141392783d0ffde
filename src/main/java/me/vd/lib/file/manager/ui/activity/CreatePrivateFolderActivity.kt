/*
 * Collects a new private folder's password and recovery email in four fields, with each value
 * entered twice, and creates the folder through PrivateFolderManager. A focus listener highlights
 * the focused field's title label and checks a field's format or match when it loses focus. A text
 * watcher enables the create button only while all four fields are non-blank. On create, the same
 * checks run again before the folder manager is called off the main thread. The result then either
 * returns RESULT_OK to the caller or opens NewPrivateFolderActivity.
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
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.vd.lib.file.manager.R
import me.vd.lib.file.manager.manager.PrivateFolderManager
import me.vd.lib.file.manager.ui.BaseActivity
import me.vd.lib.file.manager.ui.fragment.FileListFragment
import me.vd.lib.log.glog.GLog
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.service.loader.ServiceLoader
import me.vd.lib.vdutils.utils.KeyboardUtil

class CreatePrivateFolderActivity : BaseActivity() {

  private inner class BackClickListener : View.OnClickListener {
    override fun onClick(v: View) {
      finish()
    }
  }

  private inner class CreateClickListener : View.OnClickListener {
    override fun onClick(v: View) {
      // The event is logged on every tap, before validation, so it counts attempts rather than
      // successful creations.
      ServiceLoader.load(IDataTracker::class.java)?.logEvent("create_privacyfolder", null)
      createPrivateFolder()
    }
  }

  /**
   * When a field gains focus, every label is disabled and then only that field's label is enabled.
   * For example, focusing et_email leaves only tv_email_title enabled. When a field loses focus,
   * only that one field is validated.
   */
  private val focusChangeListener =
    View.OnFocusChangeListener { view: View?, hasFocus: Boolean ->
      if (hasFocus) {
        for ((_, value) in focusLabels) {
          value.isEnabled = false
        }
        // The view's id is looked up in focusLabels, so a view that is not one of the four
        // registered fields leaves every label disabled.
        focusLabels[view?.id]?.isEnabled = true
      } else {
        if (view === findViewById<View?>(R.id.et_password)) {
          validatePassword()
        } else if (view === findViewById<View?>(R.id.et_password_again)) {
          validatePasswordAgain()
        } else if (view === findViewById<View?>(R.id.et_email)) {
          validateEmail()
        } else if (view === findViewById<View?>(R.id.et_email_again)) {
          validateEmailAgain()
        }
      }
    }

  /**
   * The error view is only shown or hidden here; its text comes from the layout.
   */
  internal fun validatePassword() {

    if (
      PrivateFolderManager.checkPasswordFormat(
        findViewById<EditText>(R.id.et_password).text.toString()
      )
    ) {
      findViewById<TextView>(R.id.tv_password_error).visibility = View.GONE
    } else {
      findViewById<TextView>(R.id.tv_password_error).visibility = View.VISIBLE
    }
  }

  internal fun validatePasswordAgain() {
    if (isPasswordMatched()) {
      findViewById<TextView>(R.id.tv_password_again_error).visibility = View.GONE
    } else {
      findViewById<TextView>(R.id.tv_password_again_error).visibility = View.VISIBLE
    }
  }

  internal fun isEmailMatched(): Boolean {
    val email: String = findViewById<EditText>(R.id.et_email).text.toString()
    val emailAgain: String = findViewById<EditText>(R.id.et_email_again).text.toString()
    return email == emailAgain
  }

  internal fun isPasswordMatched(): Boolean {
    val password = findViewById<EditText>(R.id.et_password).text.toString()
    val passwordAgain = findViewById<EditText>(R.id.et_password_again).text.toString()
    return password == passwordAgain
  }

  /**
   * The error view is shown whenever the format check fails. When the field is empty its text is
   * cleared, so an empty email shows no message, and any other invalid input shows the format
   * message.
   */
  internal fun validateEmail() {
    if (
      PrivateFolderManager.checkEmailFormat(findViewById<EditText>(R.id.et_email).text.toString())
    ) {
      findViewById<TextView>(R.id.tv_email_error).visibility = View.GONE
    } else {
      if (findViewById<EditText>(R.id.et_email).text.isEmpty()) {
        findViewById<TextView>(R.id.tv_email_error).text = ""
      } else {
        findViewById<TextView>(R.id.tv_email_error).text =
          getString(R.string.private_folder_error_email_format)
      }
      findViewById<TextView>(R.id.tv_email_error).visibility = View.VISIBLE
    }
  }

  internal fun validateEmailAgain() {
    if (isEmailMatched()) {
      findViewById<TextView>(R.id.tv_email_again_error).visibility = View.GONE
    } else {
      findViewById<TextView>(R.id.tv_email_again_error).visibility = View.VISIBLE
    }
  }

  /**
   * The three properties used below (textWatcher, focusLabels and focusPasswordRunnable) are
   * declared after this method. They are still ready here, because property initializers run
   * during construction, which happens before onCreate.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.lib_file_manager_activity_create_private_folder)
    findViewById<TextView>(R.id.tv_title).text = getString(R.string.private_folder_create_title)
    findViewById<ImageView>(R.id.iv_back).setOnClickListener(BackClickListener())
    findViewById<TextView>(R.id.btn_title_menu).visibility = View.GONE

    focusLabels[R.id.et_password] = findViewById(R.id.tv_password_title)
    focusLabels[R.id.et_password_again] = findViewById(R.id.tv_confirm_password_title)
    focusLabels[R.id.et_email] = findViewById(R.id.tv_email_title)
    focusLabels[R.id.et_email_again] = findViewById(R.id.tv_confirm_email_title)

    findViewById<EditText>(R.id.et_password).onFocusChangeListener = focusChangeListener
    findViewById<EditText>(R.id.et_password_again).onFocusChangeListener = focusChangeListener
    findViewById<EditText>(R.id.et_email).onFocusChangeListener = focusChangeListener
    findViewById<EditText>(R.id.et_email_again).onFocusChangeListener = focusChangeListener
    findViewById<EditText>(R.id.et_password).addTextChangedListener(textWatcher)
    findViewById<EditText>(R.id.et_password_again).addTextChangedListener(textWatcher)
    findViewById<EditText>(R.id.et_email).addTextChangedListener(textWatcher)
    findViewById<EditText>(R.id.et_email_again).addTextChangedListener(textWatcher)
    findViewById<Button>(R.id.btn_create).setOnClickListener(CreateClickListener())
    // After 300 ms the password field takes focus, which highlights its label through
    // focusChangeListener, and the soft keyboard opens.
    findViewById<EditText>(R.id.et_password).postDelayed(focusPasswordRunnable, 300)
  }

  /**
   * The four checks repeat the focus-loss validators. Any failing check returns early from the IO
   * block with result still false. An exception thrown during creation is logged and also leaves
   * result false.
   */
  private fun createPrivateFolder() {
    launch {
      var result = false
      withContext(Dispatchers.IO) {
        if (
          !PrivateFolderManager.checkPasswordFormat(
            findViewById<EditText>(R.id.et_password).text.toString()
          )
        ) {
          return@withContext
        }
        if (!isPasswordMatched()) {
          return@withContext
        }
        if (
          !PrivateFolderManager.checkEmailFormat(findViewById<EditText>(R.id.et_email).text.toString())
        ) {
          return@withContext
        }
        if (!isEmailMatched()) {
          return@withContext
        }
        try {
          result =
            PrivateFolderManager.instant.createPrivateFolder(
              findViewById<EditText>(R.id.et_password).text.toString(),
              findViewById<EditText>(R.id.et_email).text.toString(),
            )
        } catch (e: Exception) {
          GLog.e(e.message)
        }
      }
      // On failure all four validators run, so every invalid or mismatched field shows its error
      // at once, including fields that never lost focus.
      withContext(Dispatchers.Main) {
        if (result) {
          // Only startForeResult sets this extra, using the key as its value. An activity opened
          // through start has no extra, so it takes the NewPrivateFolderActivity path.
          if (!intent.getStringExtra(FileListFragment.CREATE_PRIVATE_FOLDER_FOR_MOVE).isNullOrBlank()) {
            setResult(RESULT_OK)
            finish()
          } else {
            NewPrivateFolderActivity.start(this@CreatePrivateFolderActivity)
            finish()
          }
        } else {
          validatePassword()
          validatePasswordAgain()
          validateEmail()
          validateEmailAgain()
        }
      }
    }
  }

  /**
   * The button is enabled only when none of the four fields is blank. For example, "a", "a", "  "
   * and "x" leave it disabled, because the third value holds only spaces.
   */
  private inner class CreateButtonWatcher : TextWatcher {

    /**
     * All four fields are re-read on each change, because this one instance watches every field
     * and the edited Editable alone cannot tell which field changed.
     */
    override fun afterTextChanged(s: Editable?) {
      val email = findViewById<EditText>(R.id.et_email).text.toString()
      val emailAgain = findViewById<EditText>(R.id.et_email_again).text.toString()
      val password = findViewById<EditText>(R.id.et_password).text.toString()
      val passwordAgain = findViewById<EditText>(R.id.et_password_again).text.toString()
      findViewById<Button>(R.id.btn_create).isEnabled =
        !email.isBlank() && !emailAgain.isBlank() && !password.isBlank() && !passwordAgain.isBlank()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
  }

  private val textWatcher = CreateButtonWatcher()

  // Input field id to its title label, which is highlighted while the field has focus
  private val focusLabels = mutableMapOf<Int, View>()

  private inner class FocusPasswordRunnable : Runnable {
    override fun run() {
      findViewById<EditText>(R.id.et_password).requestFocus()

      KeyboardUtil.showSoftKeyboard(findViewById<EditText>(R.id.et_password))
    }
  }

  private val focusPasswordRunnable = FocusPasswordRunnable()

  companion object {
    // The extra's key doubles as its value, so its presence in the intent alone marks a launch
    // whose caller expects RESULT_OK back.
    fun startForeResult(activity: AppCompatActivity, reqCode: Int) {
      val intent = Intent(activity, CreatePrivateFolderActivity::class.java)
      intent.putExtra(
        FileListFragment.CREATE_PRIVATE_FOLDER_FOR_MOVE,
        FileListFragment.CREATE_PRIVATE_FOLDER_FOR_MOVE,
      )
      activity.startActivityForResult(intent, reqCode)
    }

    @JvmStatic
    fun start(context: Context) {
      context.startActivity(Intent(context, CreatePrivateFolderActivity::class.java))
    }
  }
}
