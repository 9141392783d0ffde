/*
 * Declares no members, so implementing it adds no behaviour.
 */
package me.dt.imageloader

interface ImageLoadMarker {
}
