/*
 * Robolectric tests that enqueue tasks of type ParallelDownloadTask through the plugin channel,
 * with Dart playing the caller and Server serving bytes with a delay per 1024-byte block. The
 * tests check several outcomes: the three chunks are fetched with ranged GETs and joined in order,
 * a 500 on the ranged requests fails the whole task, and pause and cancel reach the chunk workers.
 * A last test builds a ParallelDownload directly and expects joining with one chunk file absent to
 * fail and delete the chunk that was present.
 */
package backgrounddownloader

import app.task.TaskContinuation
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.Dart
import support.Dart.Companion.task
import support.Server

@RunWith(RobolectricTestRunner::class)
class ParallelTest {
    private val dart = Dart()
    /**
     * The pattern repeats every 253 bytes, and a chunk of 20,000 bytes ends 13 bytes into a
     * period, so chunks joined in the wrong order would not compare equal.
     */
    private val bytes = ByteArray(60_000) { (it % 253).toByte() }
    /**
     * With 5 ms per 1024-byte block, each 20,000-byte chunk takes about 20 blocks, or roughly 100
     * ms, which is long enough for progress updates to be sent.
     */
    private val server = Server(delayMillis = 5).apply { files["/p"] = bytes }
    /**
     * The extra JSON is spliced in after the filename, so every task from this helper asks for 3
     * chunks and allows pausing.
     */
    private fun parallel(id: String, path: String = "/p") = task(id, server.url(path), ""","taskType":"ParallelDownloadTask","chunks":3,"allowPause":true""")

    @After
    fun tearDown() = server.close()

    @Test
    fun chunksAreFetchedAndStitched() {
        dart.call("enqueue", parallel("whole"))
        dart.awaitStatus("whole", "complete", 30)
        // Server logs ranged requests as, for example, "GET /p bytes=0-19999", so exactly 3 such
        // entries means one request per chunk and no retries.
        assertEquals(3, server.requests.count { it.startsWith("GET /p bytes=") })
        assertArrayEquals(bytes, File(dart.activity.filesDir, "whole.bin").readBytes())
        assertTrue(dart.received.any { it.method == "progressUpdate" && Dart.taskOf(it).taskId == "whole" })
    }

    @Test
    fun failedChunkFailsTheDownload() {
        server.files["/bad"] = bytes
        // Server answers with the mapped 500 only when a request has a Range header, so a plain
        // request still gets the 60,000 bytes and only the chunk requests fail.
        server.statuses["/bad"] = 500
        dart.call("enqueue", parallel("bad", "/bad"))
        dart.awaitStatus("bad", "failed", 30)
        val failed = dart.received.last { it.method == "statusUpdate" && Dart.taskOf(it).taskId == "bad" }
        // The third argument of the statusUpdate is a list whose first element holds the exception
        // JSON.
        assertTrue(((failed.arguments as List<*>)[2] as List<*>)[0].toString().contains("\"type\":\"httpResponse\""))
    }

    @Test
    fun failedChunkCancelsChunksThatWait() {
        server.files["/bad"] = bytes
        server.statuses["/bad"] = 500
        dart.call("configForegroundFileSize", 0)
        dart.call("enqueue", parallel("pj", "/bad"))
        // With the setting at 0, the test expects the parent and its first chunk to be scheduled
        // as user-initiated jobs, which startJob checks and then starts by hand.
        dart.startJob("pj")
        dart.startJob("pj-chunk0")
        dart.awaitStatus("pj", "failed")
        // Once the first chunk has failed, the test expects the chunks that were still waiting to
        // end too, so that no worker is left registered.
        Dart.waitFor { BackgroundDownloaderPlugin.runningWorkers.isEmpty() }
    }

    @Test
    fun pauseAndCancel() {
        // At 600,000 bytes split over 3 chunks, each chunk needs about 196 blocks, roughly a
        // second, so the download is still running when the pause arrives.
        server.files["/slow"] = ByteArray(600_000)
        dart.call("enqueue", parallel("paused", "/slow"))
        dart.awaitStatus("paused", "running")
        Dart.waitFor { BackgroundDownloaderPlugin.parallelDownloads.containsKey("paused") }
        dart.call("pause", "paused")
        dart.awaitStatus("paused", "paused")
        // Exactly one pauseTasks call followed by one resumeData call is expected for this task,
        // in this order.
        assertEquals(listOf("pauseTasks", "resumeData"), dart.received.filter { Dart.taskOf(it).taskId == "paused" && it.method in setOf("pauseTasks", "resumeData") }.map { it.method })

        dart.call("enqueue", parallel("canceled", "/slow"))
        // Cancel is sent only after at least one chunk worker, keyed "canceled-chunkN", has
        // started; the last wait then expects the parent and all its chunks to be gone.
        Dart.waitFor { BackgroundDownloaderPlugin.runningWorkers.keys.any { it.startsWith("canceled-chunk") } }
        dart.call("cancelTasksWithIds", listOf("canceled"))
        dart.awaitStatus("canceled", "canceled")
        Dart.waitFor { BackgroundDownloaderPlugin.runningWorkers.keys.none { it.startsWith("canceled") } }
    }

    @Test
    fun stitchingWithMissingChunkFailsAndRemovesChunks() {
        val worker = TaskWorker(dart.activity, Json.task("s"))
        val download = ParallelDownload(worker, TaskRunner(worker))
        // The two chunks cover bytes 0 to 9 and 10 to 19, and only the first chunk's file is
        // written below.
        download.chunks = (0..1).map { Chunk(Json.task("s-chunk$it"), it * 10L, it * 10L + 9) }
        val present = File(download.chunks[0].task.filePath(dart.activity, null)).apply { parentFile!!.mkdirs(); writeText("0123456789") }
        assertEquals(TaskStatus.failed, runBlocking { TaskContinuation(4, download).run() })
        assertEquals(ExceptionType.fileSystem, download.taskException!!.type)
        assertFalse(present.exists())
    }

    private object Json {
        /**
         * The task is decoded from the same JSON that the channel tests send. The kotlinx Json is
         * fully qualified because this private object shadows its name.
         */
        fun task(id: String) = kotlinx.serialization.json.Json.decodeFromString(Task.serializer(), support.Dart.task(id, "http://127.0.0.1/"))
    }
}
