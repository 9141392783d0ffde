/*
 * Enumerates the playback states that VideoView stores in its state field and returns from
 * getVideoState.
 */
package video.downloaderbrowser.app.file.browse.player.video

enum class VideoState {
    STATE_ERROR,
    STATE_IDLE,
    STATE_PREPARING,
    STATE_PREPARED,
    STATE_PLAYING,
    STATE_PAUSED,
    STATE_BUFFERING_PLAYING,
    STATE_BUFFERING_PAUSED,
    STATE_COMPLETED,
    STATE_DESTROY,
}
