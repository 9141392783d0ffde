/*
 * Set through SiteCenterManager.setSiteCenterCallback; both parameters are nullable, so
 * implementations must handle null.
 */
package me.vd.lib.site.center.callback

import android.app.Activity
import me.vd.lib.site.center.model.HomeWebsiteModel

/**
 * What the host app does with the site centre: open a tapped site, open its settings page.
 */
interface SiteCenterCallback {
    fun openUrl(data: HomeWebsiteModel?)

    fun gotoSettingPage(activity: Activity?)
}
