/*
 * Immutable region record in which every text field is nullable, while lat and lon are non-null
 * doubles.
 */
package video.downloaderbrowser.app.model

data class IpRegionModel(
    val city: String?,
    val country: String?,
    val countryCode: String?,
    val isp: String?,
    val lat: Double,
    val lon: Double,
    val org: String?,
    val query: String?,
    val region: String?,
    val regionName: String?,
    val status: String?,
    val timezone: String?,
    val zip: String?
)
