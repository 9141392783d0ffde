/*
 * Shared, stateless scanner callback that only logs each path once its scan completes.
 */
package me.vd.lib.file.manager.manager

import android.media.MediaScannerConnection
import android.net.Uri
import me.vd.lib.log.glog.GLog

internal object ScanCompletedListener : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {
        GLog.i("onScanCompleted : $path")
    }
}
