/*
 * Robolectric tests of the plugin's holding queue, batch tracking and Wi-Fi requirement, driven
 * through the channel by Dart against a local Server. network() swaps the capabilities of the
 * emulated active network, so one test can move a running task back to enqueued by requiring Wi-Fi
 * on a metered network and then let it finish. One test checks that statuses arrive strictly one
 * task after another, and another times how long a finished batch stays in BatchTracker.
 */
package backgrounddownloader

import android.content.ContextWrapper
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlin.concurrent.write
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import storage.keyTaskMap
import support.Dart
import support.Dart.Companion.task
import support.Server
import util.getSharedPreferences

@RunWith(RobolectricTestRunner::class)
class QueueTest {
    private val dart = Dart()
    /**
     * 20,000 bytes are sent in 20 blocks at 10 ms each, about 200 ms per download, so a "running"
     * status can be observed before completion.
     */
    private val server = Server(delayMillis = 10).apply { files["/f"] = ByteArray(20_000) { it.toByte() } }

    @After
    fun tearDown() = server.close()

    private fun network(unmetered: Boolean) {
        val manager = dart.activity.getSystemService(ConnectivityManager::class.java)!!
        // A fresh capabilities object has no NOT_METERED capability, so by default the network
        // counts as metered.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (unmetered) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    @Test
    fun holdingQueueRunsTasksOneAfterAnother() {
        // With every queue limit at 1, the test expects only one task to run at a time.
        dart.call("configHoldingQueue", listOf(1, 1, 1))
        for (id in listOf("q1", "q2", "q3")) dart.call("enqueue", task(id, server.url("/f")))
        dart.awaitStatus("q1", "running")
        // q3 is still held here, yet taskForId and allTasks must already return it.
        assertTrue((dart.call("taskForId", "q3") as String).contains("\"taskId\":\"q3\""))
        assertTrue((dart.call("allTasks", "default") as String).contains("\"taskId\":\"q3\""))
        dart.awaitStatus("q3", "complete", 30)
        val events = dart.received.filter { it.method == "statusUpdate" }
            .map { "${Dart.taskOf(it).taskId}:${(it.arguments as List<*>)[1]}" }
        // q2 reports nothing until q1 has reported both of its statuses, and the same holds
        // between q2 and q3.
        assertEquals(listOf("q1:1", "q1:2", "q2:1", "q2:2", "q3:1", "q3:2"), events)

        // "{" is not valid JSON, so the stored task map can no longer be parsed.
        getSharedPreferences(dart.activity).edit().putString(keyTaskMap, "{").commit()
        BackgroundDownloaderPlugin.prefsLock.write {
            // taskForId is sent without waiting for its reply. The write lock stays held until a
            // thread is queued on it, so the plugin's read is blocked on the lock and only then
            // runs against the corrupt map.
            dart.send("taskForId", "none")
            Dart.waitFor { BackgroundDownloaderPlugin.prefsLock.hasQueuedThreads() }
        }
        // Even with the task map unreadable, reset on a group that has no tasks answers 0.
        assertEquals(0, dart.call("reset", "none"))
    }

    @Test
    fun batchIsDroppedFiveSecondsAfterItCompletes() {
        dart.call("enqueueAll", listOf(task("b1", server.url("/f")), task("b2", server.url("/f"))))
        // The reply to enqueueAll carries no batch id, so the batch is found by its tasks;
        // single() requires exactly one batch to hold b1.
        val batchId = BatchTracker.batches.entries.single { it.value.tasks.any { t -> t.taskId == "b1" } }.key
        dart.awaitStatus("b1", "complete")
        dart.awaitStatus("b2", "complete")
        Dart.waitFor { BatchTracker.batches[batchId]!!.completedCount() == 2 }
        val completed = System.currentTimeMillis()
        Dart.waitFor(10) { !BatchTracker.batches.containsKey(batchId) }
        // The batch must outlive its completion by more than 4.5 s, which leaves a margin under
        // five seconds for the polling delay before the completion was sampled; the wait itself
        // gives up after 10 s.
        assertTrue(System.currentTimeMillis() - completed > 4500)
    }

    @Test
    fun wifiRequirement() {
        // This is a metered network, so a Wi-Fi requirement holds tasks back.
        network(unmetered = false)
        dart.call("enqueue", task("r", server.url("/f")))
        dart.awaitStatus("r", "running")
        // Requiring Wi-Fi with setting 1 while r runs on a metered network sends r back to
        // enqueued.
        assertEquals(true, dart.call("requireWiFi", listOf(1, true)))
        dart.awaitStatus("r", "enqueued")
        assertEquals(1, dart.call("getRequireWiFiSetting"))
        dart.call("enqueue", task("w", server.url("/f")))
        Thread.sleep(500)
        // For 500 ms, w gets no status at all, not even enqueued.
        assertTrue(dart.statuses("w").isEmpty())
        // With setting 2, both held tasks go ahead on the metered network.
        dart.call("requireWiFi", listOf(2, true))
        dart.awaitStatus("w", "complete")
        dart.awaitStatus("r", "complete")
        assertEquals(listOf("running", "enqueued", "running", "complete"), dart.statuses("r"))

        // Both changes must be accepted by the channel before runBlocking returns, including the
        // one whose context has no base context.
        runBlocking {
            WiFiMonitor.requireWiFiChanges.send(RequireWiFiChange(ContextWrapper(null), 2, false))
            WiFiMonitor.requireWiFiChanges.send(RequireWiFiChange(dart.activity, 2, false))
        }
        Dart.waitFor { dart.call("getRequireWiFiSetting") == 2 }
    }

    @Test
    fun wifiChangeReschedulesParallelDownloadUnderHoldingQueue() {
        server.files["/big"] = ByteArray(300_000)
        // With the limits 1, 10 and 10, the second task waits while the parallel download holds
        // the single slot.
        dart.call("configHoldingQueue", listOf(1, 10, 10))
        dart.call("enqueue", task("pw", server.url("/big"), ""","taskType":"ParallelDownloadTask","chunks":2"""))
        dart.call("enqueue", task("next", server.url("/f")))
        Dart.waitFor { BackgroundDownloaderPlugin.parallelDownloads.containsKey("pw") }
        // Wi-Fi is required only once the parallel download is registered, so the requirement
        // change has a running download to reschedule.
        dart.call("requireWiFi", listOf(1, true))
        dart.awaitStatus("pw", "enqueued")
        network(unmetered = true)
        dart.awaitStatus("pw", "complete", 40)
        // next never reports enqueued: it starts only after pw has completed.
        assertEquals(listOf("running", "complete"), dart.statuses("next"))
        assertEquals(listOf("running", "enqueued", "running", "complete"), dart.statuses("pw"))
    }
}
