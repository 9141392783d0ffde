/*
 * Event holding only a name, which defaults to "EditState".
 */
package me.vd.lib.file.manager.eventbus.event

data class PrivateFolderEditState(
    var eventName: String? = "EditState"
)
