/*
 * Immutable track record: the ids, text fields and URIs may be null, but duration is always set.
 */
package me.vd.lib.audio.player.service.music

data class MusicData(val mediaId: String?,
 val title: String?,
 val artist: String?,
 val album: String?,
 val genre: String?,
 val duration: Long,
 val musicFileUri: String?,
 val albumArtImageUri: String?)
