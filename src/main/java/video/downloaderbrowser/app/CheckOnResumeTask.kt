package video.downloaderbrowser.app

import kotlinx.coroutines.ax
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.checkOnResume() {
    withContext(ax.c()){
        // Waits half a second before the request data and config check run.
        delay(500)
    }
    withContext(ax.b()){
        prepareRequestData()
        checkAppConfig()
    }
}
