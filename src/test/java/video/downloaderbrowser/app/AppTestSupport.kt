/*
 * Backend runs the stub server as a child Java process against a temporary copy of its config and
 * points the app at it; waitUntil polls the main looper; IpApi answers one host through a local
 * proxy. Backend.use resets the config, stores the host and drops the app's cached Retrofit
 * clients so the next request builds them against it. release undoes config edits and cached
 * config afterwards. The process, the copy and both servers live as long as the JVM and are shared
 * by every test class.
 */
package video.downloaderbrowser.app

import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.time.Duration
import java.util.Collections
import java.io.IOException
import java.net.InetAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import me.dt.libbase.mmkv.MmkvHelper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import video.downloaderbrowser.app.network.RetrofitClient

/**
 * The backend stand-in (stubs/server/BackendStub.java), started once per test run as a child
 * process on a copy of its config, which tests may change (it is read on every call).
 */
object Backend {
    /**
     * Copied once, on the first use of Backend, and deleted when the JVM exits; edits never touch
     * the file under stubs/server.
     */
    private val config: File = File.createTempFile("backend", ".json").apply {
        deleteOnExit()
        File("stubs/server/config.json").copyTo(this, overwrite = true)
    }
    /**
     * The unedited config, written back by use and release.
     */
    private val original = config.readText()

    /** What the stub prints after its first line ("feedback: {json}" per feedback it keeps). */
    val output: MutableList<String> = Collections.synchronizedList(ArrayList())

    /**
     * The process starts on the first read only. Port 0 lets the stub choose a free port, and its
     * first output line announces the address the regex takes; a missing or unmatched line fails
     * here.
     */
    val url: String by lazy {
        val process = ProcessBuilder("java", "stubs/server/BackendStub.java", "0", config.path)
            .redirectErrorStream(true).start()
        // Kills the child process when the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val reader = BufferedReader(InputStreamReader(process.inputStream))
        val first = reader.readLine()
        // A daemon thread keeps draining the output, so the child never blocks on a full pipe and
        // the JVM is not kept alive, and it collects the lines for feedback().
        Thread { reader.forEachLine { output.add(it) } }.apply { isDaemon = true }.start()
        Regex("listening on (\\S+)").find(first)!!.groupValues[1]
    }

    /** The feedback bodies the stub received, oldest first. */
    fun feedback(): List<JsonObject> = output.filter { it.startsWith("feedback: ") }
        .map { JsonParser.parseString(it.removePrefix("feedback: ")).asJsonObject }

    /** Sets fields of config entry [type] (1 app, 2 text, 3 version); reset() restores the file. */
    fun setConfig(type: String, vararg fields: Pair<String, Any?>) {
        // Reads the current file rather than the original, so successive calls add up; a type
        // missing from configs gives a null entry and fails.
        val root = JsonParser.parseString(config.readText()).asJsonObject
        val entry = root.getAsJsonObject("configs").getAsJsonObject(type)
        // Values go through Gson, so 5 becomes the JSON number 5 and null becomes JsonNull.
        fields.forEach { (k, v) -> entry.add(k, Gson().toJsonTree(v)) }
        config.writeText(root.toString())
    }

    /**
     * Points the app's host setting at the stub, as HostActivity would, and drops built clients
     * (the app builds them once per process). ip-api.com is answered by [IpApi].
     */
    fun use(host: String = url) {
        // Earlier edits are undone before the app is pointed at host.
        IpApi.install()
        config.writeText(original)
        // host defaults to url, whose first read starts the stub process.
        MmkvHelper.getInstance().put("KEY_HOST", host)
        dropClients()
    }

    /** Leaves no changed config, built client or loaded config behind for the next test class. */
    fun release() {
        config.writeText(original)
        dropClients()
        // These statics on the application class would otherwise carry this config into later
        // tests.
        VDApplication.appConfig = null
        VDApplication.setTextConfig(null)
    }

    private fun dropClients() {
        for (name in listOf("retrofit", "coroutineRetrofit", "configApi", "coroutineApi")) {
            // Each named static field is set to null by reflection; a name that is not declared
            // throws NoSuchFieldException.
            RetrofitClient::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }
}

/** Runs the main looper until [done] holds (network answers arrive on background threads). */
fun waitUntil(done: () -> Boolean) {
    // 300 rounds of 10 ms looper time and 10 ms of real sleep bound the wait at about 3 s of
    // looper time; the sleep gives background threads real time to answer.
    for (i in 0 until 300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/**
 * ip-api.com, served by a MockWebServer on 127.0.0.1 that the HTTP clients reach as their proxy for
 * that host only; it answers [answer].
 */
object IpApi {
    /**
     * Volatile, as the dispatcher reads it on the server's thread while tests may change it.
     */
    @Volatile
    var answer = """{"status":"success","countryCode":"DE","country":"Germany","lat":0,"lon":0}"""
    /**
     * Filled from the server's thread in arrival order, hence the synchronized list.
     */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    /**
     * Started lazily on the first install, on a free loopback port, for the life of the JVM.
     */
    private val server: MockWebServer by lazy {
        MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    requests.add(request.requestLine)
                    return MockResponse().setBody(answer)
                }
            }
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
    }

    fun install() {
        // The server's address used as an HTTP proxy, so requests for ip-api.com reach it with
        // their full URL.
        val proxy = Proxy(Proxy.Type.HTTP, server.toProxyAddress().address())
        // Replaces the JVM-wide selector: every other URI goes direct, and failed connections are
        // ignored.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> =
                listOf(if (uri.host == "ip-api.com") proxy else Proxy.NO_PROXY)

            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
        })
    }
}
