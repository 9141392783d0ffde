/*
 * Handles the text config response: the string payload is Base64-decoded, logged, parsed as
 * TextConfigVO JSON and stored app-wide through VDApplication.setTextConfig.
 */
package video.downloaderbrowser.app

import android.content.Context

import me.dt.libbase.json.JsonParser
import me.vd.lib.log.glog.GLog

import video.downloaderbrowser.app.network.BaseObserver
import video.downloaderbrowser.app.model.vo.TextConfigVO
import video.downloaderbrowser.app.util.Base64Util

class TextConfigCallback(
    private val activity: MainActivity,
    context: Context,
) : BaseObserver<String>(context) {
    override fun onSuccess(data: String?) {
        super.onSuccess(data)
        // A null payload skips parsing, so setTextConfig is not called and the stored config is
        // left as it was.
        data?.let {
            val result = Base64Util.decode(it)
            GLog.d(result)
            val textConfig = JsonParser.parse(result, TextConfigVO::class.java)
            VDApplication.setTextConfig(textConfig)
        }
    }
}
