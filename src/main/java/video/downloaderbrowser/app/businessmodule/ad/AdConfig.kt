/*
 * Every switch returns a constant false or null, so callers that test them take their no-ad,
 * no-diversion path; AdFlags only forwards to these functions.
 */
package video.downloaderbrowser.app.businessmodule.ad

/**
 * The ad and diversion (promoted app) switches. This build shows no ads: every slot is off.
 */
object AdConfig {
    @JvmStatic
    fun isAdEnabled(): Boolean = false

    @JvmStatic
    fun isAdTagVisible(): Boolean = false

    @JvmStatic
    fun isAdTagEnabled(): Boolean = false

    @JvmStatic
    fun isDiversionEnabled(): Boolean = false

    @JvmStatic
    fun getAdId(): String? = null

    @JvmStatic
    fun getDiversionUrl(): String? = null

    /** The ad slot a launcher opens; null: no ad. */
    @JvmStatic
    fun config(): String? = null

    /** The same switches under the names the home and menu screens use. */
    object AdFlags {
        /**
         * A getter, so each read calls isAdEnabled again instead of caching a value.
         */
        @JvmStatic
        val isAdShown: Boolean get() = isAdEnabled()

        @JvmStatic
        val isAdTagShown: Boolean get() = isAdTagVisible()

        @JvmStatic
        fun isDiversionEnabled(): Boolean = AdConfig.isDiversionEnabled()

        @JvmStatic
        fun isAdTagVisible(): Boolean = AdConfig.isAdTagVisible()

        @JvmStatic
        fun isAdTagEnabled(): Boolean = AdConfig.isAdTagEnabled()

        @JvmStatic
        fun getDiversionUrl(): String? = AdConfig.getDiversionUrl()

        /**
         * Returns the same value as getDiversionUrl, which is null here.
         */
        @JvmStatic
        fun diversionFlag(): String? = getDiversionUrl()
    }
}
