/*
 * Reads every track of each part with mp4parser, in list order, into one Movie and builds it with
 * DefaultMp4Builder. The result is written into the temporal dir when one is set, otherwise beside
 * dest, and is then moved onto dest.
 */
package me.vd.lib.download.merge.postprocessing;

import org.mp4parser.Container;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Muxes DASH streams downloaded as separate MP4 files (e.g. video-only and audio-only) into one
 * MP4 holding every track.
 */
public class Mp4FromDashMuxer {

    private File temporalDir;

    public void setTemporalDir(File temporalDir) {
        this.temporalDir = temporalDir;
    }

    public void run(File dest, List<File> parts) throws IOException {
        Movie movie = new Movie();
        for (File part : parts) {
            for (Track track : MovieCreator.build(part.getPath()).getTracks()) {
                movie.addTrack(track);
            }
        }
        Container out = new DefaultMp4Builder().build(movie);
        // written in the temporal dir first, so a failed write leaves no truncated dest
        File temp = new File(temporalDir != null ? temporalDir : dest.getParentFile(), dest.getName() + ".mux");
        try (FileOutputStream fos = new FileOutputStream(temp)) {
            out.writeContainer(fos.getChannel());
        }
        // An existing dest that cannot be deleted skips the rename; either failure throws
        // IOException.
        if (dest.exists() && !dest.delete() || !temp.renameTo(dest)) {
            throw new IOException("cannot move " + temp + " to " + dest);
        }
    }
}
