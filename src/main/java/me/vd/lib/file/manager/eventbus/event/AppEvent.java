/*
 * Declares an empty final event type with no fields or behaviour.
 */
package me.vd.lib.file.manager.eventbus.event;

public final class AppEvent {

}
