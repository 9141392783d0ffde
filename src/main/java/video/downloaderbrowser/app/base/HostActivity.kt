/*
 * Screen for choosing the host string stored under "KEY_HOST" in MMKV. The input starts with the
 * saved value, or the built-in default when nothing is stored. Tapping one of the three preset
 * labels copies its text into the input. Confirm then saves whatever the input holds and ends the
 * process, so the new host is only read after a restart.
 */
package video.downloaderbrowser.app.base

import android.os.Bundle
import android.os.Process
import android.view.View
import android.widget.EditText
import android.widget.TextView
import me.dt.libbase.mmkv.MmkvHelper
import me.dt.util.toast.ToastUtils
import vid.videodownloader.free.R

class HostActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(video.downloaderbrowser.app.R.layout.activity_host)

        findViewById<EditText>(video.downloaderbrowser.app.R.id.etInputHost).setText(
            MmkvHelper.getInstance().getString(
                "KEY_HOST", "https://cdn.example/vu/"
            )
        )

        findViewById<TextView>(video.downloaderbrowser.app.R.id.tvHost1).setOnClickListener(this)
        findViewById<TextView>(video.downloaderbrowser.app.R.id.tvHost2).setOnClickListener(this)
        findViewById<TextView>(video.downloaderbrowser.app.R.id.tvHost3).setOnClickListener(this)
        findViewById<TextView>(video.downloaderbrowser.app.R.id.tvConfirm).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The preset text is only copied into the input, so it can still be edited before
            // confirming.
            R.id.tvHost3, R.id.tvHost1, R.id.tvHost2 -> {
                findViewById<EditText>(video.downloaderbrowser.app.R.id.etInputHost).setText((v as TextView).text)
            }
            R.id.tvConfirm -> {
                // Store the chosen host and kill the process so it is used on the next launch
                MmkvHelper.getInstance().put("KEY_HOST", findViewById<EditText>(video.downloaderbrowser.app.R.id.etInputHost).text.toString())
                ToastUtils.showMsg(this, "host切换成功，重启app")
                // The process is killed without calling finish(), so no further lifecycle
                // callbacks are guaranteed.
                Process.killProcess(Process.myPid())
            }
        }
    }

    companion object
}
