/*
 * Waits 500 ms off the main thread, then calls prepareRequestData and then checkAppConfig on the
 * main dispatcher.
 */
package video.downloaderbrowser.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.checkOnResume() {
    withContext(Dispatchers.IO){
        delay(500)
    }
    withContext(Dispatchers.Main){
        prepareRequestData()
        checkAppConfig()
    }
}
