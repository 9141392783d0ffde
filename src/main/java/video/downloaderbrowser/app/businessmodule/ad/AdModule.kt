/*
 * Holds one AdModule shared app-wide, created under a lock on first access.
 */
package video.downloaderbrowser.app.businessmodule.ad

class AdModule {
    companion object {
        val instance: AdModule by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            AdModule()
        }
    }
}
