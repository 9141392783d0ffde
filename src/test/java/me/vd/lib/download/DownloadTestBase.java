/*
 * Runs the download library end to end under Robolectric, serving files from an in-process
 * MockWebServer whose answers tests shape per path through the shared maps and fields below. Each
 * test gets a fresh manager and repository, and the real download service is bound before the test
 * body runs. Every state callback is turned into a "kind:filename" string in events, and tests
 * poll that list or task state through await. Tests fill files, contentTypes, dropOnce and the
 * throttle before starting a task, because the dispatcher reads them each time a request arrives.
 */
package me.vd.lib.download;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import me.vd.lib.download.callback.DownloadCallbacks;
import me.vd.lib.download.component.BrowserDownloadManager;
import me.vd.lib.download.db.TaskRepository;
import me.vd.lib.download.listener.DownloadStateListener;
import me.vd.lib.download.model.task.AbstractDownloadTask;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/**
 * Starts the download library as the app does (initDownloadLib, then the manager binds
 * BrowserDownloadService) against a MockWebServer on 127.0.0.1, and records the state events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class DownloadTestBase {

    protected Application app;
    protected MockWebServer server;
    /**
     * Recorder appends to this list from the library's callback threads while the test thread
     * polls it in await. The copy-on-write list lets the test thread read a stable snapshot while
     * callbacks are still adding.
     */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    /** Files the server serves by path; "Range: bytes=N-" is answered with 206 and the tail. */
    protected final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Optional Content-Type per path. A path without an entry gets no Content-Type header from the
     * dispatcher.
     */
    protected final Map<String, String> contentTypes = new ConcurrentHashMap<>();
    /**
     * Used as the bytes sent per 100 ms. It is read each time a response is built, so a change
     * only affects later requests, and zero turns throttling off. For example, 20_000 sends a
     * 400_000-byte body in about 2 seconds, which leaves a test time to act mid-transfer.
     */
    protected volatile long throttleBytesPer100Ms;
    /** Paths whose next answer breaks off halfway through the body. */
    protected final Set<String> dropOnce = ConcurrentHashMap.newKeySet();

    @Before
    public void setUpLibrary() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Any path with no entry in files gets a 404, which the failure tests rely on.
                byte[] file = files.get(request.getPath());
                if (file == null) {
                    return new MockResponse().setResponseCode(404);
                }
                String range = request.getHeader("Range");
                // The regex strips "bytes=" and the trailing dash, so "bytes=1000-" gives 1000,
                // and a 300_000-byte file is answered with 206 and its last 299_000 bytes. A
                // missing header or "bytes=0-" gives 0 and a 200 with the whole body.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
                MockResponse response = new MockResponse().setResponseCode(from > 0 ? 206 : 200)
                        .setBody(new Buffer().write(file, from, file.length - from));
                String type = contentTypes.get(request.getPath());
                if (type != null) {
                    response.setHeader("Content-Type", type);
                }
                // remove returns true only the first time, so one entry cuts off exactly one
                // answer and the retry for that path gets the full body.
                if (dropOnce.remove(request.getPath())) {
                    response.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
                }
                if (throttleBytesPer100Ms > 0) {
                    response.throttleBody(throttleBytesPer100Ms, 100, TimeUnit.MILLISECONDS);
                }
                return response;
            }
        });
        // Port 0 lets the system choose a free port, which is why tests always build URLs through
        // server.url.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Tests start on Wi-Fi, because on mobile data a new download ends up paused, as the
        // no-Wi-Fi test shows.
        setWifi(true);
        // the library keeps its manager and repository in statics; each test has a new app and DB
        setStatic(BrowserDownloadManager.class, "instance", null);
        // bindService creates and binds the real BrowserDownloadService declared in the manifest
        System.setProperty("robolectric.bindRealServices", "true");
        // This runs after the static manager is cleared and the bind property is set, so it builds
        // a new manager that binds the real service.
        DownloadCallbacks.initDownloadLib(app, true);
        Constructor<TaskRepository> repository = TaskRepository.class.getDeclaredConstructor();
        repository.setAccessible(true);
        setStatic(TaskRepository.class, "instance", repository.newInstance());
        // Every test shares this recorder. Tests that register another listener add to it and do
        // not replace it.
        DownloadCallbacks.registerDownloadTaskListener(new Recorder());
        // Binding completes through the main looper, so await idles that looper until the manager
        // reports it is bound.
        await(() -> BrowserDownloadManager.getInstance().isBindSuccess());
    }

    @After
    public void tearDownServer() throws Exception {
        // The property is cleared so that later test classes get Robolectric's default service
        // binding again.
        System.clearProperty("robolectric.bindRealServices");
        server.shutdown();
    }

    /**
     * Gives deterministic content that differs by seed, so a file read back can be compared byte
     * for byte. For example, size 3 and seed 1 give 1, 32 and 63, and the values wrap modulo 256.
     */
    protected static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31 + seed);
        }
        return data;
    }

    /**
     * Reports a connected network of the chosen type and sends no broadcast. Tests send
     * CONNECTIVITY_ACTION themselves when the library should react.
     */
    protected void setWifi(boolean wifi) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Each pass runs all pending main-looper work before checking, so callbacks posted to the main
     * thread have fired. It sleeps 10 ms between checks and fails with "timed out" once 15 seconds
     * have passed.
     */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * The null receiver sets a static field, and setAccessible lets this reach private fields.
     */
    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * As a non-static inner class it writes into the owning test's events list. A subclass that
     * overrides a callback stops recording that event.
     */
    protected class Recorder implements DownloadStateListener {
        private void add(String event, AbstractDownloadTask task) {
            events.add(event + ":" + task.getFilename());
        }

        @Override public void onDownloadCreated(AbstractDownloadTask task) { add("created", task); }
        @Override public void onDownloadStart(AbstractDownloadTask task) { add("start", task); }
        @Override public void onDownloadWaiting(AbstractDownloadTask task) { add("waiting", task); }
        @Override public void onDownloadPaused(AbstractDownloadTask task) { add("paused", task); }
        @Override public void onDownloadProgressUpdate(AbstractDownloadTask task) { add("progress", task); }
        @Override public void onDownloadComplete(AbstractDownloadTask task) { add("complete", task); }
        /**
         * Only the kind and filename are kept. The code, URL and exception are discarded.
         */
        @Override public void onDownloadFailed(AbstractDownloadTask task, int code, String url, Throwable e) { add("failed", task); }
        @Override public void onDownloadInvalid(AbstractDownloadTask task) { add("invalid", task); }
        @Override public void onDownloadDeleted(AbstractDownloadTask task) { add("deleted", task); }
    }
}
