/*
 * Downloads one URL on the engine's executor with the engine's OkHttp client, driven by start and
 * pause from any thread. start bumps a generation counter and queues run, which holds runLock so
 * runs never overlap; pause sets a flag and cancels the live call. Each run loops over download,
 * which connects with a Range from the temp file's length and hands the body to write. The run
 * ends as completed, paused or error, reported through callback. Status, byte counts and speed are
 * volatile fields that the getters read while a run updates them.
 */
package me.vd.lib.download.utils.filedownloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import me.vd.lib.download.utils.WriteSpeedController;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One transfer of the engine. The file is written to {@code path + ".temp"} and renamed to
 * {@code path} when complete; a restart resumes the temp file with a Range request. Network
 * failures are retried (auto-retry times), resuming where they stopped.
 */
public class BaseDownloadTask {

    /**
     * INVALID means unused, the positive values are running states (see isRunning), and the
     * negative ones are how a run ended.
     */
    public static final byte INVALID = 0;
    public static final byte PENDING = 1;
    public static final byte CONNECTED = 2;
    public static final byte PROGRESS = 3;
    public static final byte RETRY = 5;
    public static final byte STARTED = 6;
    public static final byte ERROR = -1;
    public static final byte PAUSED = -2;
    public static final byte COMPLETED = -3;

    /**
     * Listener calls are posted here, to the main thread, unless syncCallback is set.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final FileDownloader engine;
    private final String url;
    private String replaceUrl;
    private String path;
    private FileDownloadListener listener;
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Extra attempts after a network failure; 0 allows a single try.
     */
    private int autoRetryTimes;
    /**
     * Only its sign is checked: zero or below, as set by setCallbackProgressIgnored, stops
     * progress calls.
     */
    private int callbackProgressTimes = 100;
    /**
     * Fewest milliseconds allowed between two progress calls.
     */
    private int callbackProgressMinInterval = 10;
    private boolean syncCallback;

    /**
     * Set by start, pause and reuse, and by the current run through setStatus.
     */
    private volatile byte status = INVALID;
    private volatile boolean pauseRequested;
    /**
     * Raised by each start; a run keeps its own value and treats itself as stopped, and leaves
     * status alone, once a newer start raises it.
     */
    private volatile int generation;
    /**
     * Held for a whole run, so at most one run of this task writes the temp file at a time.
     */
    private final Object runLock = new Object();
    /**
     * The request in flight, kept so pause() can cancel it from another thread; null between
     * requests.
     */
    private volatile Call call;
    private volatile long soFarBytes;
    private volatile long totalBytes;
    private volatile long startMillis;
    /**
     * soFarBytes when the run began, so speed counts only the bytes this run fetched.
     */
    private volatile long startBytes;
    /**
     * Average of the last ended run, in bytes per millisecond.
     */
    private int speed;

    BaseDownloadTask(FileDownloader engine, String url) {
        this.engine = engine;
        this.url = url;
    }

    public BaseDownloadTask setPath(String path) {
        this.path = path;
        return this;
    }

    public BaseDownloadTask setListener(FileDownloadListener listener) {
        this.listener = listener;
        return this;
    }

    public BaseDownloadTask setAutoRetryTimes(int autoRetryTimes) {
        this.autoRetryTimes = autoRetryTimes;
        return this;
    }

    public BaseDownloadTask setCallbackProgressTimes(int times) {
        this.callbackProgressTimes = times;
        return this;
    }

    public BaseDownloadTask setCallbackProgressMinInterval(int minIntervalMillis) {
        this.callbackProgressMinInterval = minIntervalMillis;
        return this;
    }

    public BaseDownloadTask setCallbackProgressIgnored() {
        return setCallbackProgressTimes(-1);
    }

    public BaseDownloadTask setSyncCallback(boolean syncCallback) {
        this.syncCallback = syncCallback;
        return this;
    }

    public BaseDownloadTask addHeader(String name, String value) {
        if (name != null && value != null) {
            headers.put(name, value);
        }
        return this;
    }

    /**
     * The next start downloads from this URL instead (same path, so a started file resumes).
     */
    public BaseDownloadTask setReplaceUrl(String newUrl) {
        this.replaceUrl = newUrl;
        return this;
    }

    /**
     * A running task is not started twice; the existing id is returned. Otherwise a new generation
     * begins, so an older run still ending sees itself stopped.
     */
    public int start() {
        if (isRunning()) {
            return getId();
        }
        final int gen = ++generation;
        pauseRequested = false;
        status = PENDING;
        engine.executor.execute(() -> {
            // a run stopped by pause() may still be ending: the next one waits for it
            synchronized (runLock) {
                run(gen);
            }
        });
        return getId();
    }

    /**
     * Cancelling the call makes a blocked read fail at once, and the run then reports paused;
     * returns false when nothing was running.
     */
    public boolean pause() {
        pauseRequested = true;
        Call c = call;
        if (c != null) {
            c.cancel();
        }
        if (isRunning()) {
            // Set now, so a start() right after pause() is accepted; the old run then leaves
            // status alone because its generation is out of date.
            status = PAUSED;
            return true;
        }
        return false;
    }

    public boolean reuse() {
        if (isRunning()) {
            return false;
        }
        // Only an ended task goes back to unused, after which isUsing is false.
        status = INVALID;
        return true;
    }

    public boolean isRunning() {
        byte s = status;
        return s == PENDING || s == STARTED || s == CONNECTED || s == PROGRESS || s == RETRY;
    }

    public boolean isUsing() {
        return status != INVALID;
    }

    public int getId() {
        // Built from the first URL and the path, so setReplaceUrl does not change it; getReplaceId
        // uses the current URL instead.
        return generateId(url, path);
    }

    public int getReplaceId() {
        return generateId(getUrl(), path);
    }

    private static int generateId(String url, String path) {
        // String.hashCode of "url|path", so the same pair always gives the same id.
        return (url + "|" + path).hashCode();
    }

    public byte getStatus() {
        return status;
    }

    public int getSoFarBytes() {
        // Narrowed to int, so values past Integer.MAX_VALUE need the large-file getters.
        return (int) soFarBytes;
    }

    public int getTotalBytes() {
        return (int) totalBytes;
    }

    public long getLargeFileSoFarBytes() {
        return soFarBytes;
    }

    public long getLargeFileTotalBytes() {
        return totalBytes;
    }

    /**
     * KB per second: the current speed while running, the average of the last run when ended.
     */
    public int getSpeed() {
        if (isRunning()) {
            long elapsed = System.currentTimeMillis() - startMillis;
            // Bytes per millisecond: 3,000,000 bytes in 1,500 ms gives 2000.
            return elapsed <= 0 ? 0 : (int) ((soFarBytes - startBytes) / elapsed);
        }
        return speed;
    }

    public String getUrl() {
        return replaceUrl != null ? replaceUrl : url;
    }

    public String getPath() {
        return path;
    }

    public String getTargetFilePath() {
        return path;
    }

    private boolean stopped(int gen) {
        // True when a pause was asked for or a newer start replaced this run.
        return pauseRequested || gen != generation;
    }

    private void setStatus(int gen, byte newStatus) {
        // Writes from a replaced run are dropped.
        if (gen == generation) {
            status = newStatus;
        }
    }

    private void run(int gen) {
        File target = new File(path);
        File temp = new File(path + ".temp");
        int retries = autoRetryTimes;
        startMillis = System.currentTimeMillis();
        // Resumes from whatever the temp file already holds; a missing temp file gives 0.
        soFarBytes = temp.length();
        startBytes = soFarBytes;
        callback(t -> t.listener.pending(t, (int) soFarBytes, (int) totalBytes));
        setStatus(gen, STARTED);
        callback(t -> t.listener.started(t));
        while (true) {
            try {
                // A pause that arrives before a request ends the run as paused without connecting.
                if (stopped(gen)) {
                    throw new IOException("paused");
                }
                download(target, temp, gen);
                speed = getSpeedAtEnd();
                setStatus(gen, COMPLETED);
                callback(t -> t.listener.completed(t));
                return;
            } catch (Throwable e) {
                if (stopped(gen)) {
                    speed = getSpeedAtEnd();
                    setStatus(gen, PAUSED);
                    callback(t -> t.listener.paused(t, (int) soFarBytes, (int) totalBytes));
                    return;
                }
                // Only network-level IOExceptions use up retries, and each retry reconnects at
                // once from the temp file's current length. An HTTP error status or any other
                // exception ends in error; autoRetryTimes 2 allows three attempts.
                if (e instanceof IOException && !(e instanceof HttpStatusException) && retries-- > 0) {
                    setStatus(gen, RETRY);
                    continue;
                }
                speed = getSpeedAtEnd();
                setStatus(gen, ERROR);
                callback(t -> t.listener.error(t, e));
                return;
            }
        }
    }

    private int getSpeedAtEnd() {
        long elapsed = System.currentTimeMillis() - startMillis;
        return elapsed <= 0 ? 0 : (int) ((soFarBytes - startBytes) / elapsed);
    }

    private void download(File target, File temp, int gen) throws IOException {
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        long offset = temp.length();
        Request.Builder builder = new Request.Builder().url(getUrl());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        if (offset > 0) {
            // Asks for the rest from the first missing byte: 1000 bytes on disk sends bytes=1000-.
            builder.header("Range", "bytes=" + offset + "-");
        }
        call = engine.client.newCall(builder.build());
        try (Response response = call.execute()) {
            if (response.code() == 416 && offset > 0) {
                // the temp file already holds the whole file
                soFarBytes = offset;
                totalBytes = offset;
            } else {
                if (!response.isSuccessful()) {
                    throw new HttpStatusException(response.code());
                }
                // A success other than 206 carries the whole file, so writing restarts at byte 0.
                if (response.code() != HttpURLConnection.HTTP_PARTIAL) {
                    offset = 0;
                }
                ResponseBody body = response.body();
                long length = body.contentLength();
                // An unknown length stays -1 until the rename; otherwise the total is offset plus
                // the rest, so 1000 + 4000 gives 5000.
                totalBytes = length < 0 ? -1 : offset + length;
                setStatus(gen, CONNECTED);
                write(body.byteStream(), temp, offset, gen);
            }
        } finally {
            // Cleared so a later pause() has no finished call to cancel.
            call = null;
        }
        // Any older file at the target path is replaced.
        if (target.exists()) {
            target.delete();
        }
        if (!temp.renameTo(target)) {
            throw new IOException("cannot rename " + temp + " to " + target);
        }
        if (totalBytes < 0) {
            totalBytes = soFarBytes;
        }
    }

    private void write(InputStream in, File temp, long offset, int gen) throws IOException {
        // The file is cut to offset first, so bytes left past it by an earlier try are dropped and
        // the new data follows on directly.
        soFarBytes = offset;
        long lastCallback = 0;
        try (RandomAccessFile out = new RandomAccessFile(temp, "rw")) {
            out.setLength(offset);
            out.seek(offset);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (stopped(gen)) {
                    throw new IOException("paused");
                }
                out.write(buffer, 0, read);
                WriteSpeedController.write(read);
                soFarBytes += read;
                setStatus(gen, PROGRESS);
                long now = System.currentTimeMillis();
                // The first chunk always reports, since lastCallback starts at 0; after that, at
                // most one call per callbackProgressMinInterval ms.
                if (callbackProgressTimes > 0 && now - lastCallback >= callbackProgressMinInterval) {
                    lastCallback = now;
                    // Copied now because a posted call runs later, when the fields have moved on.
                    final int soFar = (int) soFarBytes;
                    final int total = (int) totalBytes;
                    // as in FileDownloader, no progress reaches the listener once the task is paused
                    callback(t -> {
                        if (!stopped(gen)) {
                            t.listener.progress(t, soFar, total);
                        }
                    });
                }
            }
        }
    }

    private interface Callback {
        void call(BaseDownloadTask task);
    }

    /**
     * Does nothing without a listener. With syncCallback it runs on the download thread; otherwise
     * it is posted to the main thread, where calls keep their order but arrive after the fact.
     */
    private void callback(Callback callback) {
        if (listener == null) {
            return;
        }
        if (syncCallback) {
            callback.call(this);
        } else {
            MAIN.post(() -> callback.call(this));
        }
    }

    /**
     * A reply other than 2xx: not retried, the task ends in error.
     */
    public static class HttpStatusException extends IOException {
        /**
         * The HTTP status that ended the task.
         */
        public final int code;

        HttpStatusException(int code) {
            super("HTTP response code " + code);
            this.code = code;
        }
    }
}
