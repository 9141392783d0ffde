/*
 * Muxes by copying every track of the video file, then every track of the audio file, into one
 * movie that mp4parser writes to outPath.
 */
package me.vd.lib.download.utils.muxer;

import org.mp4parser.Container;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Muxes a separately downloaded video file and audio file (MP4 containers) into one MP4.
 */
public class Mp4Muxer {

    public static void trackMuxer(String videoPath, String audioPath, String outPath) throws IOException {
        Movie movie = new Movie();
        for (Track track : MovieCreator.build(videoPath).getTracks()) {
            movie.addTrack(track);
        }
        for (Track track : MovieCreator.build(audioPath).getTracks()) {
            movie.addTrack(track);
        }
        Container out = new DefaultMp4Builder().build(movie);
        // FileOutputStream truncates an existing outPath; try-with-resources closes it even when
        // writing fails, which can leave a partial file.
        try (FileOutputStream fos = new FileOutputStream(outPath)) {
            out.writeContainer(fos.getChannel());
        }
    }
}
