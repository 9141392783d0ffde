/*
 * Calls UserManager's network-change handler for every broadcast received, without checking the
 * intent's action or the context.
 */
package video.downloaderbrowser.app.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import video.downloaderbrowser.app.user.UserManager

class NetwordBroadcast : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        UserManager.getInstance().onNetworkChanged()
    }

}
