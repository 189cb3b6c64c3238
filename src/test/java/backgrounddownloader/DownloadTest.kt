package backgrounddownloader

import java.io.File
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
        assertTrue((dart.call("allTasks", "default") as String).contains("\"taskId\":\"b\""))
        assertTrue((dart.call("taskForId", "a") as String).contains(server.url("/a")))
        assertNull(dart.call("taskForId", "unknown"))
    }

    @Test
    fun httpErrorsAndRetries() {
        dart.call("enqueue", task("missing", server.url("/missing")))
        dart.awaitStatus("missing", "notFound")
        dart.call("enqueue", task("retry", server.url("/fail"), ""","retries":1,"retriesRemaining":1"""))
        dart.awaitStatus("retry", "failed")
        assertEquals(listOf("running", "waitingToRetry", "running", "failed"), dart.statuses("retry"))
        val failed = dart.received.last { it.method == "statusUpdate" && Dart.taskOf(it).taskId == "retry" }
        assertTrue(((failed.arguments as List<*>)[2] as List<*>)[0].toString().contains("\"type\":\"httpResponse\""))
    }

    @Test
    fun failedPostsAreKeptUntilPopped() {
        dart.call("forceFailPostOnBackgroundChannel", true)
        try {
            dart.call("enqueue", task("kept", server.url("/a")))
            val prefs = util.getSharedPreferences(dart.activity)
            Dart.waitFor { prefs.getString(BackgroundDownloaderPlugin.keyStatusUpdateMap, "")!!.contains("kept.bin\\\"}\",2") }
            assertEquals(2, org.json.JSONObject(dart.call("popStatusUpdates") as String).getJSONArray("kept").getInt(1))
            assertEquals("{}", dart.call("popStatusUpdates"))
        } finally {
            dart.call("forceFailPostOnBackgroundChannel", false)
        }
        assertTrue(dart.received.none { Dart.taskOf(it).taskId == "kept" })
    }
}
