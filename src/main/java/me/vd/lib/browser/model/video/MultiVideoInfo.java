package me.vd.lib.browser.model.video;

import java.util.ArrayList;
import java.util.List;

import me.vd.lib.vdutils.utils.FileSizeUtil;

/**
 * Holds one page's title, cover and the audio and video stream lists found for it. The lists start
 * empty and are handed out by reference, so callers fill them in place.
 */
public class MultiVideoInfo {
    public String cover = "";
    public String title = "";
    public String webName = "";
    public List<MediaFileFormats> audios = new ArrayList<>();
    public List<MediaFileFormats> videos = new ArrayList<>();

    public MultiVideoInfo(String cover, String title, String webName) {
        this.cover = cover;
        this.title = title;
        this.webName = webName;
    }

    /**
     * 获取只含有音频的下载列表
     */
    public List<MediaFileFormats> getAudioFormats() {
        return audios;
    }

    /**
     * 只含有视频的下载列表
     */
    public List<MediaFileFormats> getVideoFormats() {
        return videos;
    }

    /**
     * Returns the first mp4 audio only when the video itself is mp4. Any other container gives
     * null, even if audios holds streams.
     */
    private MediaFileFormats findAudio(MediaFileFormats videoAdaptive, List<MediaFileFormats> audios) {
        for (MediaFileFormats next : audios) {
            if (videoAdaptive.mimeType.contains("mp4") && next.mimeType.contains("mp4")) {
                return next;
            }
        }
        return null;
    }

    public String getThumbnail() {
        return cover;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Always empty; there is no duration field to format from.
     */
    public String getDurationText() {
        return "";
    }


    public static class MediaFileFormats {

        public MediaFileFormats(String url, String mimeType, int bitrate, String contentLength, String qualityLabel) {
            this.url = url;
            this.mimeType = mimeType;
            // Only one rate is supplied, so the average starts equal to it until set separately.
            this.bitrate = this.averageBitrate = bitrate;
            this.contentLength = contentLength;
            this.qualityLabel = qualityLabel;

        }

        public boolean isAudio() {
            // Case is ignored here. isWebm below is case-sensitive.
            return mimeType.toLowerCase().contains("audio");
        }

        public boolean isVideo() {
            return mimeType.toLowerCase().contains("video");
        }


        public boolean isWebm() {
            return mimeType.contains("webm");
        }

        /**
         * A video shows its label such as "720P". An audio has no such label, so its bitrate is
         * formatted as a size string instead.
         */
        public String getQualityLabel() {
            if (isVideo()) {
                return qualityLabel.toUpperCase();
            } else {
                return FileSizeUtil.formatFileSizeForMOneLeft(bitrate).toUpperCase();
            }
        }

        /* Standard video formats. */

        /**
         * The resource location of the media.
         */
        public String url;

        /**
         * A description of the media format and what high-level content it holds (video, audio, or both).
         */
        public String mimeType;

        /**
         * The average number of bits per second, including all transport layer overhead.
         */
        public int averageBitrate;

        /**
         * The number of bits per second, including all
         * transport layer overhead. Note that the bitrate may vary significantly from second to second. To display an accurate bitrate value
         * for a video, use the {@link #averageBitrate} and {@link #contentLength} fields of this (or another) object.
         */
        public int bitrate;

        /**
         * The size of the video in bytes.
         */
        public String contentLength;

        /**
         * The height of the video in pixels.
         */
        public int height;

        /**
         * The width of the video in pixels.
         */
        public int width;

        /**
         * A high-level quality descriptor,
         * for example "720p". Note that most quality descriptors only give the vertical resolution, such as 720 for a 16:9 1280x720 video.
         */
        public String qualityLabel;

        /* Adaptive video formats have no audio */

        public boolean isVideoOnly = true;

        /* Adaptive frame rate */
        public int fps;

        /**
         * The quality descriptor of audio tracks across different YouTube formats.
         */
        public String quality;

        /**
         * Reference to an extra audio stream that best be used with that video stream.
         */
        public transient MediaFileFormats extraAudio;
    }
}
