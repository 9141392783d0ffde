/*
 * Checks the download manager's behaviour through the base class's mock server: folder defaults,
 * choosing the task kind and destination, full downloads, pause and resume with Range, delete,
 * retry after a dropped connection, the limit on parallel downloads, failures, refreshing the URL
 * through a page matcher, and reactions to the network type. Each test queues files on the server,
 * creates tasks through createNewDownload, starts them, and waits on task status or recorded
 * events. It then compares the written bytes and the requests the server logged. Status 4 is what
 * tests wait for before reading the finished file, and 5 follows a server error.
 */
package me.vd.lib.download.component;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.vd.lib.download.DownloadTestBase;
import me.vd.lib.download.callback.DownloadCallbacks;
import me.vd.lib.download.db.TaskRepository;
import me.vd.lib.download.model.DownloadData;
import me.vd.lib.download.model.task.AbstractDownloadTask;
import me.vd.lib.download.model.task.HLSDownloadTask;
import me.vd.lib.download.utils.filedownloader.BaseDownloadTask;
import okhttp3.mockwebserver.RecordedRequest;

public class BrowserDownloadManagerTest extends DownloadTestBase {

    private BrowserDownloadManager manager() {
        return BrowserDownloadManager.getInstance();
    }

    /**
     * The fifth DownloadData argument is sent as the Cookie header, as the dropped-connection test
     * shows, so these tasks send none. The last argument is the page URL that PageUrlMatcher is
     * checked against.
     */
    private AbstractDownloadTask create(String name, String path, String contentType) {
        return manager().createNewDownload(
                new DownloadData(0, name, server.url(path).toString(), contentType, "", "https://page.example/" + name));
    }

    @Test
    public void initBindsServiceAndSetsDefaultFolders() {
        assertTrue(manager().isBindSuccess());
        // Each default folder ends in a slash, which is why tests add the file name straight onto
        // it.
        String root = app.getExternalFilesDir(null).getAbsolutePath();
        assertEquals(root + "/GDownload/video/", DownloadCallbacks.getVideoDownloadPath());
        assertEquals(root + "/GDownload/audio/", DownloadCallbacks.getAudioDownloadPath());
        assertEquals(root + "/GDownload/files/", DownloadCallbacks.getFileDownloadPath());
    }

    @Test
    public void singleVideoDownloadLandsInVideoFolderAndIsListedCompleted() throws Exception {
        byte[] body = bytes(300_000, 1);
        files.put("/media/clip", body);

        AbstractDownloadTask task = create("clip", "/media/clip", "video/mp4");
        // A task that has been created but not started reports 0 percent.
        assertEquals(0f, task.getPercentage(), 0f);
        task.start();
        await(() -> task.getDownloadTaskStatus() == 4);

        // The name comes from the DownloadData name plus an extension taken from the content type
        // "video/mp4".
        File dest = new File(DownloadCallbacks.getVideoDownloadPath() + "clip.mp4");
        assertEquals(dest.getPath(), task.getDestPath());
        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
        // The ".temp" file beside the destination is gone once the download has completed.
        assertFalse(new File(dest.getPath() + ".temp").exists());
        assertTrue(events.containsAll(List.of("created:clip", "start:clip", "complete:clip")));
        // The start event fires once even though the whole 300_000-byte file passes through
        // progress updates.
        assertEquals(1, Collections.frequency(events, "start:clip"));
        List<AbstractDownloadTask> completed = manager().getCompletedDownloadTaskList(TaskRepository.COMPLETE_DOWNLOAD_QUERY_ORDER_TIME);
        assertEquals(1, completed.size());
        assertEquals(dest.getPath(), completed.get(0).getDestPath());
        // After a completion the manager asks for the completed page to be opened automatically.
        assertTrue(manager().needAutoOpenCompletePage());

        // a completed row whose file is gone leaves the list and the database
        assertTrue(dest.delete());
        assertTrue(manager().getCompletedDownloadTaskList(TaskRepository.COMPLETE_DOWNLOAD_QUERY_ORDER_TIME).isEmpty());
        assertFalse(TaskRepository.getInstance().hasCompletedTask());
    }

    @Test
    public void newDownloadKindFollowsUrlAndContentType() {
        // The audio task gets type 2 and the PDF type 4. A URL ending in .m3u8 with an empty
        // content type becomes an HLSDownloadTask that is saved as .mp4 in the video folder.
        AbstractDownloadTask audio = create("song", "/a/song.mp3", "audio/mpeg");
        AbstractDownloadTask doc = create("paper", "/d/paper.pdf", "application/pdf");
        AbstractDownloadTask hls = create("stream", "/h/index.m3u8", "");

        assertEquals(2, audio.getDownloadTaskType());
        assertEquals(DownloadCallbacks.getAudioDownloadPath() + "song.mp3", audio.getDestPath());
        assertEquals(4, doc.getDownloadTaskType());
        assertEquals(DownloadCallbacks.getFileDownloadPath() + "paper.pdf", doc.getDestPath());
        assertTrue(hls instanceof HLSDownloadTask);
        assertEquals(DownloadCallbacks.getVideoDownloadPath() + "stream.mp4", hls.getDestPath());
        assertEquals(3, manager().getCurrentDownloadList().size());
        // The HLS task was created last but is first in the list, so the current list puts the
        // newest task first.
        assertEquals(hls, manager().getCurrentDownloadList().get(0));
    }

    @Test
    public void pauseResumesWithRangeAndDeleteRemovesRowAndFile() throws Exception {
        byte[] body = bytes(400_000, 2);
        files.put("/f/movie", body);
        files.put("/f/gone", body);
        // At 20_000 bytes per 100 ms the 400_000-byte body takes about 2 seconds, so the pause
        // lands mid-transfer.
        throttleBytesPer100Ms = 20_000;

        AbstractDownloadTask task = create("movie", "/f/movie", "video/mp4");
        task.start();
        await(() -> task.getDownloadedBytes() > 0);
        manager().pauseDownloadTask(task, 2);
        await(() -> events.contains("paused:movie"));
        // Pausing with 2 leaves the task in status 2, and no task counts as downloading.
        assertEquals(2, task.getDownloadTaskStatus());
        assertFalse(manager().hasDownloadingTask());

        // Throttling is read per response, so only the resumed request runs at full speed.
        throttleBytesPer100Ms = 0;
        manager().resumeDownloadTask(task);
        await(() -> task.getDownloadTaskStatus() == 4);
        assertArrayEquals(body, Files.readAllBytes(new File(task.getDestPath()).toPath()));
        RecordedRequest resumed = null;
        // getRequestCount is known, so takeRequest never blocks here. The loop leaves resumed
        // holding the last request the server received.
        for (int i = server.getRequestCount(); i > 0; i--) {
            resumed = server.takeRequest();
        }
        // A Range start of 1 or more shows the resume kept the bytes already written and asked
        // only for the tail. The full-file comparison above shows the dispatcher's 206 tail was
        // appended at the right offset.
        assertTrue(resumed.getHeader("Range").matches("bytes=[1-9]\\d*-"));

        throttleBytesPer100Ms = 20_000;
        AbstractDownloadTask gone = create("gone", "/f/gone", "video/mp4");
        gone.start();
        await(() -> gone.getDownloadedBytes() > 0);
        manager().deleteDownloadTask(gone);
        await(() -> events.contains("deleted:gone"));
        // getCurrentFilePath is the file being written while the download runs, and deleting a
        // running task removes it.
        assertFalse(new File(gone.getCurrentFilePath()).exists());
        assertTrue(TaskRepository.getInstance().getTasksWithSourceUrl(gone.getDownloadUrl()).isEmpty());
        assertFalse(manager().getCurrentDownloadList().contains(gone));
    }

    @Test
    public void pauseBeforeTheTransferRunsStillLetsTheTaskResume() throws Exception {
        byte[] body = bytes(100_000, 8);
        files.put("/p/quick", body);
        AbstractDownloadTask task = create("quick", "/p/quick", "video/mp4");
        // baseDownloadTask is the engine task the library task wraps. runLock is the monitor its
        // run waits on.
        Field engineTask = AbstractDownloadTask.class.getDeclaredField("baseDownloadTask");
        engineTask.setAccessible(true);
        Field runLock = BaseDownloadTask.class.getDeclaredField("runLock");
        runLock.setAccessible(true);
        // the pool thread waits on the run lock, so the pause lands before the transfer runs,
        // as when the user pauses at once
        synchronized (runLock.get(engineTask.get(task))) {
            task.start();
            manager().pauseDownloadTask(task, 2);
        }
        // one paused report from pause() itself, one from the engine when its run has ended
        await(() -> Collections.frequency(events, "paused:quick") == 2);

        manager().resumeDownloadTask(task);
        await(() -> task.getDownloadTaskStatus() == 4);
        assertArrayEquals(body, Files.readAllBytes(new File(task.getDestPath()).toPath()));
    }

    @Test
    public void stateListenerMayUnregisterItselfInsideItsCallback() {
        DownloadCallbacks.registerDownloadTaskListener(new Recorder() {
            @Override
            public void onDownloadCreated(AbstractDownloadTask task) {
                DownloadCallbacks.unregisterDownloadTaskListener(this);
            }
        });
        // onDownloadCreated fires during createNewDownload, so this listener removes itself inside
        // the dispatch. The base Recorder still records the event, and creation still returns the
        // task.
        AbstractDownloadTask task = create("once", "/o/once", "video/mp4");

        assertTrue(events.contains("created:once"));
        assertEquals(task, manager().getCurrentDownloadList().get(0));
    }

    @Test
    public void droppedConnectionIsRetriedFromWhereItStopped() throws Exception {
        byte[] body = bytes(200_000, 5);
        files.put("/r/flaky", body);
        // The first answer for this path breaks off mid-body, and the retry gets a normal answer.
        dropOnce.add("/r/flaky");

        AbstractDownloadTask task = manager().createNewDownload(new DownloadData(
                0, "flaky", server.url("/r/flaky").toString(), "video/mp4", "sid=7", "https://page.example/flaky"));
        task.start();
        await(() -> task.getDownloadTaskStatus() == 4);

        assertArrayEquals(body, Files.readAllBytes(new File(task.getDestPath()).toPath()));
        // Exactly two requests were made: the full first try, then a single ranged retry.
        assertEquals(2, server.getRequestCount());
        RecordedRequest first = server.takeRequest();
        // The first request has no Range, so the download started from byte 0, and the cookie from
        // DownloadData was sent.
        assertEquals(null, first.getHeader("Range"));
        assertEquals("sid=7", first.getHeader("Cookie"));
        assertTrue(server.takeRequest().getHeader("Range").matches("bytes=[1-9]\\d*-"));
    }

    @Test
    public void startAllRunsAtMostThreeAndStartsTheNextWhenOneEnds() throws Exception {
        List<AbstractDownloadTask> tasks = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            files.put("/q/" + i, bytes(50_000, i));
            tasks.add(create("q" + i, "/q/" + i, "video/mp4"));
        }
        // At 10_000 bytes per 100 ms each 50_000-byte file takes about half a second, so the
        // running set can be seen before anything finishes.
        throttleBytesPer100Ms = 10_000;
        manager().pauseAllDownloadTask();
        manager().startAllDownloadTask();

        // a task turns to downloading (1) on the engine's start callback
        await(() -> tasks.stream().filter(t -> t.getDownloadTaskStatus() == 1).count() == 3);
        // The fourth task stays at status 0 while three run, so at most three transfers run at
        // once.
        assertEquals(1, tasks.stream().filter(t -> t.getDownloadTaskStatus() == 0).count());
        // The three transfers already in flight keep their throttle. Only requests made after this
        // line, such as the fourth task's, run at full speed.
        throttleBytesPer100Ms = 0;
        await(() -> tasks.stream().allMatch(t -> t.getDownloadTaskStatus() == 4));
        // All four reached the completed list, so the waiting task was started when a slot freed
        // up.
        assertEquals(4, manager().getCompletedDownloadTaskList(TaskRepository.COMPLETE_DOWNLOAD_QUERY_ORDER_TIME).size());
    }

    @Test
    public void serverErrorEndsTaskInErrorState() throws Exception {
        // No file is queued for this path, so the server answers 404.
        AbstractDownloadTask task = create("missing", "/nothing/here.zip", "application/zip");
        task.start();
        await(() -> events.contains("failed:missing"));
        assertEquals(5, task.getDownloadTaskStatus());
        // The error status is written to the database row as well as to the task in memory.
        assertEquals(5, TaskRepository.getInstance().getTasksWithSourceUrl(task.getDownloadUrl()).get(0).getDownload_status());
    }

    @Test
    public void failedDownloadRestartsFromTheUrlThePageMatcherGives() throws Exception {
        byte[] body = bytes(10_000, 4);
        files.put("/fresh/song.mp3", body);
        String fresh = server.url("/fresh/song.mp3").toString();
        // The matcher accepts only this task's page URL and returns a URL the server can serve.
        // The first request to /expired gets a 404 and fails, then the manager restarts the task
        // from the fresh URL.
        manager().registerBrowserDownloadDownloadUrlUpdate(new PageUrlMatcher() {
            @Override
            public boolean checkIsMyPageUrl(String pageUrl) {
                return pageUrl.equals("https://page.example/song");
            }

            @Override
            public String updateDownloadUrl(String pageUrl) {
                return fresh;
            }
        });
        AbstractDownloadTask task = create("song", "/expired/song.mp3", "audio/mpeg");
        task.start();
        // Waiting for both the failed event and status 4 shows that the same task failed first and
        // then completed.
        await(() -> events.contains("failed:song") && task.getDownloadTaskStatus() == 4);

        assertArrayEquals(body, Files.readAllBytes(new File(task.getDestPath()).toPath()));
        // The completed row keeps the replacement URL, not the one the task was created with.
        assertEquals(fresh, TaskRepository.getInstance().queryAllCompletedTasks(1).get(0).getSource_url());
    }

    @Test
    public void newDownloadOnMobileDataPausesInNoWifiStateUnlessAllowed() throws Exception {
        files.put("/m/film", bytes(400_000, 6));
        // The throttle keeps the transfer running long enough to be paused.
        throttleBytesPer100Ms = 20_000;
        setWifi(false);
        AbstractDownloadTask task = create("film", "/m/film", "video/mp4");
        task.start();
        await(() -> events.contains("paused:film"));
        // On mobile data a newly started download ends in status 3, which is not the status 2 used
        // by a user pause.
        assertEquals(3, task.getDownloadTaskStatus());
    }

    @Test
    public void losingWifiPausesToNoWifiStateAndWifiResumes() throws Exception {
        files.put("/w/big", bytes(400_000, 3));
        throttleBytesPer100Ms = 20_000;
        AbstractDownloadTask task = create("big", "/w/big", "video/mp4");
        task.start();
        // The transfer has started before the network type changes.
        await(() -> task.getDownloadedBytes() > 0);

        setWifi(false);
        // setWifi alone does not notify the library. The broadcast makes it check the network
        // again, and it pauses the task to status 3.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> task.getDownloadTaskStatus() == 3);

        throttleBytesPer100Ms = 0;
        setWifi(true);
        // With Wi-Fi back and the throttle removed, the same broadcast resumes the task to
        // completion.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> task.getDownloadTaskStatus() == 4);
    }
}
