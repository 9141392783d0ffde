/*
 * Kinds of change reported by a private-folder data change event.
 */
package me.vd.lib.file.manager.eventbus.event

enum class EventType {
    ADD,
    MOVE,
    DELETE,
    UPDATE,
}
