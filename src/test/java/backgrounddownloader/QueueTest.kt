package backgrounddownloader

import android.content.ContextWrapper
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestScope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import support.Dart
import support.Dart.Companion.task
import support.Server

@RunWith(RobolectricTestRunner::class)
class QueueTest {
    private val dart = Dart()
    private val server = Server(delayMillis = 10).apply { files["/f"] = ByteArray(20_000) { it.toByte() } }

    @After
    fun tearDown() {
        server.close()
        BatchTracker.scope = null
    }

    private fun network(unmetered: Boolean) {
        val manager = dart.activity.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (unmetered) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    @Test
    fun holdingQueueRunsTasksOneAfterAnother() {
        dart.call("configHoldingQueue", listOf(1, 1, 1))
        for (id in listOf("q1", "q2", "q3")) dart.call("enqueue", task(id, server.url("/f")))
        dart.awaitStatus("q1", "running")
        assertTrue((dart.call("taskForId", "q3") as String).contains("\"taskId\":\"q3\""))
        dart.awaitStatus("q3", "complete", 30)
        val events = dart.received.filter { it.method == "statusUpdate" }
            .map { "${Dart.taskOf(it).taskId}:${(it.arguments as List<*>)[1]}" }
        assertEquals(listOf("q1:1", "q1:2", "q2:1", "q2:2", "q3:1", "q3:2"), events)
    }

    @Test
    fun batchIsDroppedFiveSecondsAfterItCompletes() {
        val scope = TestScope()
        BatchTracker.scope = scope
        dart.call("enqueueAll", listOf(task("b1", server.url("/f")), task("b2", server.url("/f"))))
        val batchId = BatchTracker.batches.entries.single { it.value.tasks.any { t -> t.taskId == "b1" } }.key
        dart.awaitStatus("b1", "complete")
        dart.awaitStatus("b2", "complete")
        Dart.waitFor { BatchTracker.batches[batchId]!!.completedCount() == 2 }
        scope.testScheduler.advanceTimeBy(4900)
        assertTrue(BatchTracker.batches.containsKey(batchId))
        scope.testScheduler.advanceTimeBy(200)
        assertTrue(!BatchTracker.batches.containsKey(batchId))
    }

    @Test
    fun wifiRequirement() {
        network(unmetered = false)
        dart.call("enqueue", task("r", server.url("/f")))
        dart.awaitStatus("r", "running")
        assertEquals(true, dart.call("requireWiFi", listOf(1, true)))
        dart.awaitStatus("r", "enqueued")
        assertEquals(1, dart.call("getRequireWiFiSetting"))
        dart.call("enqueue", task("w", server.url("/f")))
        Thread.sleep(500)
        assertTrue(dart.statuses("w").isEmpty())
        network(unmetered = true)
        dart.awaitStatus("w", "complete")
        dart.awaitStatus("r", "complete")
        assertEquals(listOf("running", "enqueued", "running", "complete"), dart.statuses("r"))

        runBlocking {
            WiFiMonitor.requireWiFiChanges.send(RequireWiFiChange(ContextWrapper(null), 2, false))
            WiFiMonitor.requireWiFiChanges.send(RequireWiFiChange(dart.activity, 2, false))
        }
        Dart.waitFor { dart.call("getRequireWiFiSetting") == 2 }
    }
}
