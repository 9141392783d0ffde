/*
 * Groups an optional title and HomeWebsiteModel list, with four grid columns by default.
 */
package video.downloaderbrowser.app.model.home

data class HomeGridItemModel(
    var title: String?="",
    val listGridItem: List<HomeWebsiteModel>?,
    var gridColunm: Int = 4
)
