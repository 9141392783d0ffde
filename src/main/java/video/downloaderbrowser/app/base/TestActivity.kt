/*
 * Diagnostic screen that reads stored values into four TextViews. These are the "KEY_OPEN_TIME"
 * int, the browser download count, the rate-us flag and the time the rate dialog was last shown.
 */
package video.downloaderbrowser.app.base

import android.os.Bundle
import android.view.View
import android.widget.TextView
import me.dt.libbase.mmkv.MmkvHelper
import me.vd.lib.browser.download.BrowserDownloadHelper
import me.vd.lib.vdutils.utils.TimeFormatUtils
import video.downloaderbrowser.app.R

class TestActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)
        findViewById<TextView>(R.id.tvInfo1).setText(
            MmkvHelper.getInstance().getInt("KEY_OPEN_TIME").toString()
        )
        findViewById<TextView>(R.id.tvInfo2).setText(
            BrowserDownloadHelper.getInstance().getDownloadCount().toString()
        )
        findViewById<TextView>(R.id.tvInfo3).setText(
            MmkvHelper.getInstance().getBoolean("KEY_HAS_RATE_US", false).toString()
        )

        val showRateDialogTime = MmkvHelper.getInstance().getLong("KEY_SHOW_RATE_DIALOG_TIME")
        // A stored value of 0 counts as never shown, so tvInfo4 keeps its layout text.
        if (showRateDialogTime != 0L) {
            findViewById<TextView>(R.id.tvInfo4).setText(TimeFormatUtils.getTimeFormatMMDDHHMMSS(showRateDialogTime))
        }

        // Attaches a listener that does nothing when tvInfo1 is tapped.
        findViewById<TextView>(R.id.tvInfo1).setOnClickListener(EmptyClickListener)

    }

    /**
     * A single stateless instance that can be shared by every view it is set on.
     */
    private object EmptyClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
        }
    }

    companion object
}
