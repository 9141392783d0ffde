/*
 * Carries a change kind and file strings; eventType has no default.
 */
package me.vd.lib.file.manager.eventbus.event

data class PrivateFolderDataChangeEvent(
    var eventName: String? = "privateFolderDataChange",
    var eventType: EventType?,
    var files: List<String>? = emptyList()
)
