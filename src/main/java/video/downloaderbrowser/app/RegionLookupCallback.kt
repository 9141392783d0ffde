/*
 * Saves the looked-up country code under KEY_IP_REGION in the vd_sp preferences, while onComplete
 * only writes a log line.
 */
package video.downloaderbrowser.app

import me.dt.libbase.util.sp.SpUtils
import me.vd.lib.log.glog.GLog

import video.downloaderbrowser.app.businessmodule.DataCallback
import video.downloaderbrowser.app.model.IpRegionModel

class RegionLookupCallback(private val activity: MainActivity) : DataCallback<IpRegionModel> {
    override fun onResult(response: IpRegionModel) {
        GLog.d("getRegionByIp region = ${response.countryCode}")
        // The activity is used here only as the Context for SpUtils.
        SpUtils.put(activity,"vd_sp","KEY_IP_REGION",response.countryCode)
    }

    override fun onComplete() {
        GLog.d("getRegionByIp error")
    }
}
