/*
 * Holds a nullable list of integers in rkad, null until assigned.
 */
package video.downloaderbrowser.app.model.ad

class RKAd {

    var rkad: List<Int>? = null

}
