/*
 * Dart builds a MainActivity and talks to it from the far end of its in-process messenger. Calls
 * go out on the plugin channel, and every call that the app makes on the background channel is
 * recorded in received and acknowledged with true. Replies and statuses are awaited with waitFor,
 * which idles the main looper between checks so that work posted to it can run; startJob runs a
 * scheduled job the way the platform would. Server is a JDK HttpServer on a free local port that
 * serves byte arrays, honours Range requests, and logs each request.
 */
package support

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.os.Looper
import backgrounddownloader.Task
import com.bbflight.background_downloader.UIDTJobService
import com.sun.net.httpserver.HttpServer
import com.unicornsonlsd.finamp.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Plays the absent Dart side on MainActivity's engine stand-in, and serves files on 127.0.0.1. */
class Dart(channel: String = "com.bbflight.background_downloader") {
    /**
     * setup() takes the activity through create, start and resume; each Dart gets its own
     * activity.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The channel sits on the dart end, so its calls reach the handlers that the app set on its
     * own end.
     */
    private val channel = MethodChannel(activity.messenger.dart, channel)

    /** Calls that come back on the background channel. */
    val received = CopyOnWriteArrayList<MethodCall>()

    init {
        // Every call is answered success(true), so the app sees each callback acknowledged.
        MethodChannel(activity.messenger.dart, "com.bbflight.background_downloader.background")
            .setMethodCallHandler { call, result -> received.add(call); result.success(true) }
    }

    /** The reply: its value, or "error code message", or "notImplemented". */
    fun call(method: String, args: Any? = null): Any? = send(method, args).also { reply -> waitFor { reply.isDone } }.get()

    /** Sends the call; the reply completes the future. */
    fun send(method: String, args: Any? = null): CompletableFuture<Any?> {
        // The caller waits for completion with waitFor rather than a blocking get(), so that work
        // which the plugin posts to the main looper can run while the caller waits.
        val reply = CompletableFuture<Any?>()
        channel.invokeMethod(method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { reply.complete(result) }
            // Errors are flattened into one string and their details are dropped, so tests compare
            // a plain value.
            override fun error(code: String, message: String?, details: Any?) { reply.complete("error $code $message") }
            override fun notImplemented() { reply.complete("notImplemented") }
        })
        return reply
    }

    /** Starts the task's user-initiated job, as the platform does, once it is scheduled. */
    fun startJob(taskId: String): UIDTJobService {
        val jobs = activity.getSystemService(JobScheduler::class.java)!!
        // Job ids are the task id's hashCode, so "pj-chunk0" gets a job of its own. Scheduling may
        // happen after enqueue has replied, so the wait polls for it.
        waitFor { jobs.getPendingJob(taskId.hashCode()) != null }
        val job = jobs.getPendingJob(taskId.hashCode())!!
        assertTrue(job.isUserInitiated)
        // Only the job's id and extras come from the pending job; the other arguments are nulls
        // and fixed flags.
        val params = JobParameters(null, null, job.id, job.extras, null, null, 0, false, false, true, null, null, null)
        // A new service instance is created for each call. onStartJob must return true, which
        // tells the scheduler that the work goes on after the method returns.
        return Robolectric.buildService(UIDTJobService::class.java).create().get().also { assertTrue(it.onStartJob(params)) }
    }

    /** The statuses that the background channel reported for the task, in order. */
    fun statuses(taskId: String): List<String> = received.filter { it.method == "statusUpdate" && taskOf(it).taskId == taskId }
        .map { backgrounddownloader.TaskStatus.entries[((it.arguments as List<*>)[1] as Number).toInt()].name }

    /**
     * The status may appear anywhere in the history, so an earlier "running" still satisfies a
     * later wait for it.
     */
    fun awaitStatus(taskId: String, status: String, seconds: Int = 20) = waitFor(seconds) { status in statuses(taskId) }

    companion object {
        /**
         * extra must begin with a comma; task("a", "u") gives
         * {"taskId":"a","url":"u","filename":"a.bin"}.
         */
        fun task(id: String, url: String, extra: String = "") =
            """{"taskId":"$id","url":"$url","filename":"$id.bin"$extra}"""

        /**
         * The first argument of each background call is the task's JSON string; calls shaped
         * otherwise fail the cast.
         */
        fun taskOf(call: MethodCall): Task = Json.decodeFromString(Task.serializer(), (call.arguments as List<*>)[0] as String)

        /** Idles the main looper until the condition holds. */
        fun waitFor(seconds: Int = 20, condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + seconds * 1000L
            while (!condition()) {
                // The condition is checked before each idle, and the deadline is checked after it,
                // so one pass always runs. fail throws, which ends the test with "Timed out".
                shadowOf(Looper.getMainLooper()).idle()
                if (System.currentTimeMillis() > deadline) fail("Timed out")
                Thread.sleep(20)
            }
        }
    }
}

/** A local HTTP server: a path serves its bytes (Range honoured), or the status code it is mapped to (for a file, on Range requests). */
class Server(val delayMillis: Long = 0) : AutoCloseable {
    val files = mutableMapOf<String, ByteArray>()
    val statuses = mutableMapOf<String, Int>()
    /**
     * Handlers run on the server's own thread while the test thread reads this list, hence the
     * copy-on-write list.
     */
    val requests = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free port, which url() reads back; backlog 0 means the system
     * default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // trim drops the trailing space when there is no Range header, giving entries such as
            // "HEAD /p".
            requests.add("${exchange.requestMethod} $path ${exchange.requestHeaders.getFirst("Range") ?: ""}".trim())
            val body = files[path]
            if (body == null || (statuses[path] != null && exchange.requestHeaders.getFirst("Range") != null)) {
                // The length -1 sends headers with no body: 404 for an unknown path, or the mapped
                // status.
                exchange.sendResponseHeaders(statuses[path] ?: 404, -1)
            } else {
                val range = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split("-")
                val from = range?.get(0)?.toInt() ?: 0
                // "bytes=100-" gives 100 to size-1, and "bytes=0-19999" gives 0 to 19999.
                val to = range?.get(1)?.ifEmpty { null }?.toInt() ?: (body.size - 1)
                if (range != null) exchange.responseHeaders.add("Content-Range", "bytes $from-$to/${body.size}")
                val head = exchange.requestMethod == "HEAD"
                // HEAD sends no body, so the full size is set by hand as Content-Length.
                if (head) exchange.responseHeaders.add("Content-Length", body.size.toString())
                // The body length is to-from+1, for example 20,000 for the range 0 to 19999.
                exchange.sendResponseHeaders(if (range != null) 206 else 200, if (head) -1 else (to - from + 1).toLong())
                try {
                    for (offset in from..to step 1024) {
                        if (head) break
                        // The last block is cut short: for the range 0 to 19999, offset 19456
                        // writes 544 bytes.
                        exchange.responseBody.write(body, offset, minOf(1024, to + 1 - offset))
                        exchange.responseBody.flush()
                        if (delayMillis > 0) Thread.sleep(delayMillis)
                    }
                } catch (e: java.io.IOException) {
                }
            }
            exchange.close()
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * stop(0) closes at once, without waiting for exchanges still in progress.
     */
    override fun close() = server.stop(0)
}
