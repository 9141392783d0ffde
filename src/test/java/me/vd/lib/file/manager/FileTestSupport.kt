/*
 * Support for the file manager's tests. FakeMediaProvider answers MediaStore queries from an
 * in-memory list of rows, Backend answers the private-folder HTTP calls from in-memory maps on a
 * MockWebServer, and FileTest wires both into the app and drives the UI. FileTest.setUp must run
 * first in each test: it points the stored host at Backend.url and clears Backend, the media rows,
 * the database, the selections and the private-folder cache. Tests then add files with media,
 * start the demo with startDemo, and tap through click and positive while waitUntil keeps the main
 * looper running.
 */
package me.vd.lib.file.manager

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import me.dt.libbase.mmkv.MmkvHelper
import me.vd.lib.file.manager.db.AppDataBase
import me.vd.lib.file.manager.manager.MediaManager
import me.vd.lib.file.manager.manager.PrivateFolderManager
import me.vd.lib.file.manager.network.api.FileApiManager
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One media row the fake MediaStore answers with. */
class MediaRow(val kind: String, val path: String, val dateAddedSeconds: Long, val id: Long)

/** Answers the MediaStore queries of the three loaders from [rows]. */
class FakeMediaProvider : ContentProvider() {
    companion object {
        /**
         * Shared by every provider instance and every test. FileTest.setUp clears it.
         */
        val rows = mutableListOf<MediaRow>()
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        // Only the three external content URIs map to a kind. Any other URI gives "none", which
        // matches no row, so the cursor comes back empty.
        val kind = when (uri) {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI -> "video"
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI -> "picture"
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI -> "audio"
            else -> "none"
        }
        // The columns follow the caller's projection, so callers must pass one whenever rows
        // match.
        val cursor = MatrixCursor(projection)
        // Newest first: rows added at 100 and 200 come out 200 and then 100. Selection, arguments
        // and the sort order are ignored.
        rows.filter { it.kind == kind }.sortedByDescending { it.dateAddedSeconds }.forEach { row ->
            cursor.addRow(projection!!.map { col ->
                when (col) {
                    MediaStore.MediaColumns.DATA -> row.path
                    MediaStore.MediaColumns.DISPLAY_NAME -> File(row.path).name
                    MediaStore.MediaColumns.DATE_ADDED -> row.dateAddedSeconds
                    MediaStore.MediaColumns._ID -> row.id
                    // SIZE is the real file length, so a file made by media reports the byte
                    // length of its own name.
                    MediaStore.MediaColumns.SIZE -> File(row.path).length()
                    // Width, height and duration are always 0, and any other requested column gets
                    // "x".
                    MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT, MediaStore.MediaColumns.DURATION -> 0
                    else -> "x"
                }
            }.toTypedArray())
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/**
 * Answers the privateFolder calls as the backend stand-in (stubs/server/BackendStub.java) does:
 * the same envelope, the same checks, state kept in memory. One server for the whole run, because
 * the app builds its Retrofit service once.
 */
object Backend {
    private val gson = Gson()
    /**
     * Keyed by userId. Each folder holds userId, password and email.
     */
    val folders = mutableMapOf<Long, MutableMap<String, Any?>>()
    /**
     * Per user, the synced files keyed by filePathName.
     */
    val files = mutableMapOf<Long, MutableMap<String, Map<String, Any?>>>()
    /**
     * The last path segment of each request, in order, so tests can check which calls were made.
     */
    val requests = mutableListOf<String>()
    /**
     * Time in ms of the last successful forgetPwd, used for the 60-second limit.
     */
    var lastRecover = 0L

    /**
     * Started on first use. Dispatch holds the Backend lock, the same one reset takes, so a reset
     * never interleaves with an answer.
     */
    val server: MockWebServer by lazy {
        MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = synchronized(Backend) { answer(request) }
            }
            start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        }
    }

    /**
     * The /vu/ base on the local server, which setUp stores as KEY_HOST.
     */
    val url: String get() = server.url("/vu/").toString()

    fun reset() = synchronized(this) {
        folders.clear(); files.clear(); requests.clear(); lastRecover = 0L
    }

    /**
     * Success is Result 1 with ErrCode 0 and an empty reason. Failure is Result 0 with the given
     * code and reason and null data.
     */
    private fun ok(data: Any?) = envelope(1, 0, "", data)
    private fun fail(code: Int, reason: String) = envelope(0, code, reason, null)
    private fun envelope(result: Int, code: Int, reason: String, data: Any?) =
        MockResponse().setBody(gson.toJson(mapOf("Result" to result, "ErrCode" to code, "Reason" to reason, "data" to data)))

    @Suppress("UNCHECKED_CAST")
    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath()
        requests.add(path.substringAfterLast("/"))
        val body = request.body.readUtf8()
        // A body starting with "{" is read as JSON. Any other body is read as a form, where only
        // fields containing "=" are URL-decoded, so "oldPwd=1234&newPwd=5678" gives two entries.
        val json = if (body.startsWith("{")) gson.fromJson(body, Map::class.java) as Map<String, Any?> else emptyMap()
        val form = if (body.startsWith("{")) emptyMap() else body.split("&").filter { "=" in it }
            .associate { field -> field.split("=").let { (k, v) -> k to java.net.URLDecoder.decode(v, "UTF-8") } }
        // The user id is taken from the query, then the form, then the JSON, and defaults to 0.
        // Gson reads JSON numbers as doubles, so 7.0 becomes 7, then "7", then 7L.
        val userId = (url.queryParameter("userId") ?: form["userId"] ?: (json["userId"] as? Number)?.toLong()?.toString() ?: "0").toLong()
        val folder = folders[userId]
        return when {
            // Returns null data when the user has no folder.
            path.endsWith("privateFolder/info") -> ok(folder)
            path.endsWith("privateFolder/create") -> {
                val pwd = json["passWord"] as? String ?: ""
                // An empty or missing passWord fails with -1. Otherwise create replaces any
                // earlier folder of that user.
                if (pwd.isEmpty()) return fail(-1, "passWord is empty")
                folders[userId] = mutableMapOf("userId" to userId, "password" to pwd, "email" to json["email"])
                ok(null)
            }
            path.endsWith("privateFolder/forgetPwd") -> {
                if (folder == null) return fail(-3, "no private folder")
                val email = url.queryParameter("email") ?: ""
                // The email is compared with the one stored at create, ignoring case.
                if (!email.equals(folder["email"] as String, true)) return fail(-5, "email not set for this private folder")
                // After a success, further recoveries fail with -6 for 60 s. reset sets
                // lastRecover to 0, so the first recovery in each test passes.
                if (System.currentTimeMillis() - lastRecover < 60_000L) return fail(-6, "operate too frequent")
                lastRecover = System.currentTimeMillis()
                ok(folder["password"])
            }
            path.endsWith("privateFolder/modifyPwd") -> {
                if (folder == null) return fail(-3, "no private folder")
                if (form["oldPwd"] != folder["password"]) return fail(-4, "wrong password") // the PINs come in the form body
                folder["password"] = form["newPwd"]
                ok(null)
            }
            // A user with no files gets an empty list, not null.
            path.endsWith("privateFolder/getFileList") -> ok(files[userId]?.values?.toList() ?: emptyList<Any>())
            path.endsWith("privateFolder/syncFileList") -> {
                // Deletions run before additions, so a path in both lists ends up present. Each
                // added entry is stored with needSync set to 0.
                val list = files.getOrPut(userId) { mutableMapOf() }
                (json["delFileList"] as? List<String>)?.forEach { list.remove(it) }
                (json["addFileList"] as? List<Map<String, Any?>>)?.forEach { list[it["filePathName"] as String] = it + ("needSync" to 0) }
                ok(null)
            }
            else -> MockResponse().setResponseCode(404)
        }
    }
}

object FileTest {
    const val USER = 7L

    /** What the app's start does for the file manager, plus a clean state for each test. */
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ContextRef.getInstance().context = app
        MmkvHelper.setup(app)
        // The app reads its host from this key, so its calls go to the local Backend.
        MmkvHelper.getInstance().put("KEY_HOST", Backend.url)
        MmkvHelper.getInstance().putBoolean("key_first_open_local_page", false)
        FileApiManager.getInstance().init("http://api.example:9230/vu/", USER)
        FileApiManager.getInstance().fileActionCallback = null
        Backend.reset()
        FakeMediaProvider.rows.clear()
        // Registers the provider under the "media" authority, the authority of the MediaStore
        // content URIs, so the loaders' queries reach it.
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, "media")
        MediaManager.instance.onDestroy()
        MediaManager.instance.clearAllSelectMediaModel()
        io { AppDataBase.instant.clearAllTables() }
        PrivateFolderManager.instant.leavePrivateModel()
        // The cache field is private, so reflection sets it back to null and the next read fetches
        // again.
        PrivateFolderManager::class.java.getDeclaredField("privateFileListCache").apply { isAccessible = true }.set(PrivateFolderManager.instant, null)
    }

    /** A media file on disk, listed in the fake MediaStore. */
    fun media(kind: String, name: String, dateAddedSeconds: Long, listed: Boolean = true): File {
        // Each file is written with its own name as content. With listed false the file exists on
        // disk, but the fake MediaStore does not report it.
        val dir = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "media").apply { mkdirs() }
        val file = File(dir, name).apply { writeText(name) }
        // Ids are 1-based, in the order rows were added.
        if (listed) FakeMediaProvider.rows.add(MediaRow(kind, file.path, dateAddedSeconds, FakeMediaProvider.rows.size + 1L))
        return file
    }

    /** The demo launcher as a host app starts it, with its list attached. */
    fun startDemo(): MainActivity {
        // A plain Activity plays the host. MainActivity.startActivity records an intent, which is
        // then built into the real activity.
        val launcher = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        MainActivity.startActivity(launcher)
        val activity = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        // forget the starts so far (it always asks for the permission, granted in setUp)
        while (shadowOf(activity).nextStartedActivityForResult != null) Unit
        while (shadowOf(activity).nextStartedActivity != null) Unit
        waitUntil { MediaManager.instance.getLoadState(3) }
        return activity
    }

    /** The list fragment, its current page and that page's rows. */
    fun fileList(activity: androidx.fragment.app.FragmentActivity) =
        activity.supportFragmentManager.fragments.first { it is me.vd.lib.file.manager.ui.fragment.FileListFragment }

    fun rows(activity: androidx.fragment.app.FragmentActivity): androidx.recyclerview.widget.RecyclerView {
        // The page is found by its class's simple name.
        val page = fileList(activity).childFragmentManager.fragments.first { it.javaClass.simpleName == "AllFilesFragment" }
        val rv = page.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView)
        // Waits for rows, then lays the list out at exactly 1080x1920 so the RecyclerView creates
        // its row views.
        waitUntil { rv.adapter!!.itemCount > 0 }
        rv.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return rv
    }

    /** Taps [view] and lets the main looper run what the tap posted. */
    fun click(view: android.view.View) {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun positive() {
        // Waits until a dialog is showing, then taps its positive button and runs what the tap
        // posted.
        waitUntil { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
        click(latestDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE))
    }

    fun latestDialog() = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog

    /**
     * Blocks the caller while the suspend block runs on the IO dispatcher, so database calls run
     * off the main thread.
     */
    fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /** Runs the main looper (and lets background work finish) until [done] holds, up to 10 s. */
    fun waitUntil(done: () -> Boolean) {
        // The condition is checked after each idle, so one that already holds returns after a
        // single idle. After 10 s, check throws IllegalStateException with "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
