/*
 * Downloads files from a local Server through the plugin's Dart-facing calls and checks statuses,
 * progress reports, file content and the types of failure. failure() decodes the exception sent
 * with a task's last status update. The last test makes every post on the background channel fail,
 * and checks that status updates are then kept in preferences until popStatusUpdates is called.
 */
package backgrounddownloader

import java.io.File
import kotlinx.serialization.json.Json
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.Dart
import support.Dart.Companion.task
import support.Server

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val dart = Dart()
    private val server = Server().apply {
        files["/a"] = ByteArray(3000) { it.toByte() }
        files["/b"] = ByteArray(5000) { (it * 7).toByte() }
        // The server answers /fail with status 500, so retry behaviour can be checked.
        statuses["/fail"] = 500
    }

    @org.junit.After
    fun tearDown() = server.close()

    @Test
    fun enqueueAllDownloadsBothAndReportsThem() {
        assertEquals(true, dart.call("enqueueAll", listOf(task("a", server.url("/a")), task("b", server.url("/b")))))
        for (id in listOf("a", "b")) {
            dart.awaitStatus(id, "complete")
            assertEquals(listOf("running", "complete"), dart.statuses(id))
            assertTrue(dart.received.any { it.method == "progressUpdate" && Dart.taskOf(it).taskId == id })
            assertArrayEquals(server.files["/$id"], File(dart.activity.filesDir, "$id.bin").readBytes())
        }
        // The default group lists no tasks once both have completed.
        assertEquals("[]", dart.call("allTasks", "default"))
        assertTrue((dart.call("taskForId", "a") as String).contains(server.url("/a")))
        assertNull(dart.call("taskForId", "unknown"))
    }

    /**
     * Takes the last status update for the task; element 2 of its arguments is a list whose first
     * entry is the exception JSON, decoded here to get its type.
     */
    private fun failure(id: String) = dart.received.last { it.method == "statusUpdate" && Dart.taskOf(it).taskId == id }
        .let { Json.decodeFromString(TaskException.serializer(), ((it.arguments as List<*>)[2] as List<*>)[0] as String).type }

    @Test
    fun everyFailureEndsWithItsType() {
        dart.call("enqueue", task("ftp", "ftp://127.0.0.1/x"))
        dart.call("enqueue", task("bad", "not a url"))
        dart.call("enqueue", task("header", server.url("/a"), ""","headers":{"X":"a\nb"}"""))
        // Both a non-HTTP scheme and an unparseable URL fail with the url type, while a header
        // value containing a newline fails as general.
        for ((id, type) in listOf("ftp" to ExceptionType.url, "bad" to ExceptionType.url, "header" to ExceptionType.general)) {
            dart.awaitStatus(id, "failed")
            assertEquals(type, failure(id))
        }
    }

    @Test
    fun httpErrorsAndRetries() {
        dart.call("enqueue", task("missing", server.url("/missing")))
        dart.awaitStatus("missing", "notFound")
        dart.call("enqueue", task("retry", server.url("/fail"), ""","retries":1,"retriesRemaining":1"""))
        dart.awaitStatus("retry", "failed")
        // One retry makes the task run twice, with waitingToRetry between the two runs, before it
        // fails with an httpResponse error.
        assertEquals(listOf("running", "waitingToRetry", "running", "failed"), dart.statuses("retry"))
        assertEquals(ExceptionType.httpResponse, failure("retry"))
    }

    @Test
    fun failedPostsAreKeptUntilPopped() {
        dart.call("forceFailPostOnBackgroundChannel", true)
        try {
            dart.call("enqueue", task("kept", server.url("/a")))
            val prefs = util.getSharedPreferences(dart.activity)
            // The wait ends once the stored map contains an entry ending with the file name and
            // status 2.
            Dart.waitFor { prefs.getString(BackgroundDownloaderPlugin.keyStatusUpdateMap, "")!!.contains("kept.bin\\\"}\",2") }
            assertEquals(2, org.json.JSONObject(dart.call("popStatusUpdates") as String).getJSONArray("kept").getInt(1))
            // Popping returns the stored updates and clears them, so a second pop gives an empty
            // object.
            assertEquals("{}", dart.call("popStatusUpdates"))
        } finally {
            dart.call("forceFailPostOnBackgroundChannel", false)
        }
        // While posts were forced to fail, no message for this task reached the Dart side.
        assertTrue(dart.received.none { Dart.taskOf(it).taskId == "kept" })
    }
}
