package backgrounddownloader

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import com.bbflight.background_downloader.UIDTJobService
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
    fun cancelResetAndKill() {
        val dart = Dart()
        dart.call("enqueue", task("c", server.url("/slow")))
        dart.awaitStatus("c", "running")
        assertEquals(true, dart.call("cancelTasksWithIds", listOf("c")))
        dart.awaitStatus("c", "canceled")
        dart.call("enqueueAll", listOf(task("g1", server.url("/slow"), ""","group":"g""""), task("g2", server.url("/slow"), ""","group":"g"""")))
        assertEquals(2, dart.call("reset", "g"))
        dart.awaitStatus("g1", "canceled")
        dart.awaitStatus("g2", "canceled")
        dart.call("enqueue", task("k", server.url("/slow")))
        dart.awaitStatus("k", "running")
        assertEquals(true, dart.call("killTaskWithId", "k"))
        dart.awaitStatus("k", "canceled")
    }

    @Test
    fun pauseAndResumeWithRange() {
        val dart = Dart()
        val json = task("p", server.url("/slow"), ""","allowPause":true""")
        dart.call("enqueue", json)
        dart.awaitStatus("p", "running")
        Thread.sleep(300)
        assertEquals(true, dart.call("pause", "p"))
        dart.awaitStatus("p", "paused")
        val resume = dart.received.single { it.method == "resumeData" }.arguments as List<*>
        dart.call("enqueue", listOf(json, resume[1], resume[2]))
        dart.awaitStatus("p", "complete")
        assertTrue(server.requests.last().endsWith("bytes=${resume[2]}-"))
        assertArrayEquals(server.files["/slow"], File(dart.activity.filesDir, "p.bin").readBytes())
    }

    @Test
    fun userInitiatedJobDownloadsWithNotification() {
        val dart = Dart()
        dart.call("configForegroundFileSize", 0)
        dart.call("enqueue", task("u", server.url("/slow")))
        val jobInfo = dart.activity.getSystemService(JobScheduler::class.java)!!.getPendingJob("u".hashCode())!!
        assertTrue(jobInfo.isUserInitiated)
        val service = Robolectric.buildService(UIDTJobService::class.java).create().get()
        val params = JobParameters(null, null, jobInfo.id, jobInfo.extras, null, null, 0, false, false, true, null, null, null)
        assertTrue(service.onStartJob(params))
        dart.awaitStatus("u", "complete", 30)
        assertNotNull(shadowOf(dart.activity.getSystemService(NotificationManager::class.java)).getNotification("u".hashCode()))
        Dart.waitFor { shadowOf(service).isJobFinished }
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
        Thread.sleep(500)
        assertEquals("{}", prefs.getString(keyTaskMap, null))
    }
}
