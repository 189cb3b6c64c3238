/*
 * Checks how the download plugin cancels, kills, pauses and resumes tasks, whether they are
 * running, held in the holding queue or pending as JobScheduler jobs. A delayed server serving a
 * 100 000-byte file keeps downloads running long enough to act on them. A further test checks
 * whether the stored task map in the plugin's preferences is removed when the plugin attaches.
 */
package backgrounddownloader

import android.app.NotificationManager
import android.app.job.JobScheduler
import android.os.Build
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import storage.keyTaskMap
import support.Dart
import support.Dart.Companion.task
import support.Server
import util.getSharedPreferences

@RunWith(RobolectricTestRunner::class)
class ControlTest {
    private val server = Server(delayMillis = 20).apply { files["/slow"] = ByteArray(100_000) { (it % 251).toByte() } }

    @After
    fun tearDown() = server.close()

    @Test
    fun cancelResetAndKillWhereverTasksWait() {
        val dart = Dart()
        // Appends a group field to the task JSON, so reset can target a whole group.
        fun grouped(id: String, group: String) = task(id, server.url("/slow"), ""","group":"$group"""")
        dart.call("configHoldingQueue", listOf(1, 10, 10))
        dart.call("enqueue", grouped("c", "g"))
        dart.awaitStatus("c", "running")
        dart.call("enqueueAll", listOf(grouped("g1", "g"), grouped("g2", "g")))
        // With "c" running, the other two tasks of the group wait in the holding queue.
        Dart.waitFor { BackgroundDownloaderPlugin.holdingQueue!!.queue.size == 2 }
        // Reset counts all three: the running task and the two held ones.
        assertEquals(3, dart.call("reset", "g"))
        dart.awaitStatus("g2", "canceled")
        dart.awaitStatus("c", "canceled")
        // No work remains under either held task's taskId tag.
        assertTrue(listOf("g1", "g2").all { m5.t_2.i0(dart.activity).L("taskId=$it").o.get().isEmpty() })
        dart.call("enqueue", task("k", server.url("/slow")))
        dart.call("enqueue", task("next", server.url("/slow")))
        dart.awaitStatus("k", "running")
        assertEquals(true, dart.call("killTaskWithId", "k"))
        dart.awaitStatus("k", "canceled")
        // Killing "k" does not stop the next task, which still completes.
        dart.awaitStatus("next", "complete")

        dart.call("configHoldingQueue", listOf(9, 9, 9))
        dart.call("configForegroundFileSize", 0)
        for (id in listOf("j", "h1", "h2")) dart.call("enqueue", grouped(id, id.take(1)))
        // With a foreground file size of 0 these tasks go to JobScheduler, so three jobs appear as
        // pending.
        Dart.waitFor { jobs(dart).allPendingJobs.size == 3 }
        dart.call("killTaskWithId", "j")
        assertEquals(2, dart.call("reset", "h"))
        for (id in listOf("j", "h1", "h2")) dart.awaitStatus(id, "canceled")
        // Both kill and reset cancel jobs still pending, and no job is left in the scheduler.
        assertTrue(jobs(dart).allPendingJobs.isEmpty())
    }

    private fun jobs(dart: Dart) = dart.activity.getSystemService(JobScheduler::class.java)!!

    @Test
    fun pauseAndResumeWithRange() {
        val dart = Dart()
        val json = task("p", server.url("/slow"), ""","allowPause":true""")
        // The result of pausing a task not yet enqueued is not checked; the status list below
        // shows the task later runs normally.
        dart.call("pause", "p")
        dart.call("enqueue", json)
        dart.awaitStatus("p", "running")
        // Gives the download time to receive some bytes before it is paused.
        Thread.sleep(300)
        assertEquals(true, dart.call("pause", "p"))
        dart.awaitStatus("p", "paused")
        val resume = dart.received.single { it.method == "resumeData" }.arguments as List<*>
        dart.call("enqueue", listOf(json, resume[1], resume[2]))
        dart.awaitStatus("p", "complete")
        assertEquals(listOf("running", "paused", "running", "complete"), dart.statuses("p"))
        // The resumed request asks for a range starting at the offset given in the resume data,
        // and the assembled file matches the source.
        assertTrue(server.requests.last().endsWith("bytes=${resume[2]}-"))
        assertArrayEquals(server.files["/slow"], File(dart.activity.filesDir, "p.bin").readBytes())
    }

    @Test
    fun userInitiatedJobDownloadsWithNotification() {
        val dart = Dart()
        dart.call("configForegroundFileSize", 0)
        dart.call("enqueue", task("u", server.url("/slow")))
        val service = dart.startJob("u")
        dart.awaitStatus("u", "complete", 30)
        // The notification is looked up by the hash of the task id.
        assertNotNull(shadowOf(dart.activity.getSystemService(NotificationManager::class.java)).getNotification("u".hashCode()))
        Dart.waitFor { shadowOf(service).isJobFinished }
        // SDK_INT is static, so it is restored in finally even if the download fails.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
        try {
            dart.call("enqueue", task("before34", server.url("/slow")))
            dart.awaitStatus("before34", "complete")
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun storedTaskMapDroppedOnAttachOnlyWithoutWork() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = getSharedPreferences(app)
        prefs.edit().putString(keyTaskMap, "{}").commit()
        Dart()
        Dart.waitFor { !prefs.contains(keyTaskMap) }
        val held = object : m5.t_2.Work(app) { override suspend fun doWork() {} }
        m5.t_2.i0(app).enqueue(held, setOf("BackgroundDownloader"), true)
        prefs.edit().putString(keyTaskMap, "{}").commit()
        Dart()
        // There is no change to wait for here, so a fixed sleep gives the attach time to act
        // before the check.
        Thread.sleep(500)
        assertEquals("{}", prefs.getString(keyTaskMap, null))
    }
}
