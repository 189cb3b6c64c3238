/*
 * Drives the download plugin's configuration calls and helper methods from the Dart side, using a
 * local Server as the origin and, in one case, a second server as a proxy. Each case checks the
 * outcome: which server saw requests, where files ended up, the status reached, or the value a
 * call returns. Downloaded files take the task id plus ".bin" as their name. Settings changed for
 * one case are reset before the next so they do not carry over.
 */
package backgrounddownloader

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import support.Dart
import support.Dart.Companion.task
import support.Server

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    private val dart = Dart()
    /**
     * The 2000 bytes wrap around the byte range, so the file content is not uniform.
     */
    private val bytes = ByteArray(2000) { it.toByte() }
    private val server = Server().apply { files["/f"] = bytes }

    @After
    fun tearDown() = server.close()

    @Test
    fun proxySkipExistingCacheDirAndTempFilePath() = Server().use { proxy ->
        proxy.files["/f"] = bytes
        dart.call("configProxyAddress", "127.0.0.1")
        // The proxy port is the number after the last colon in the proxy's base URL.
        dart.call("configProxyPort", proxy.url("").substringAfterLast(":").toInt())
        dart.call("enqueue", task("viaProxy", server.url("/f")))
        dart.awaitStatus("viaProxy", "complete")
        assertEquals(listOf("GET /f"), proxy.requests)
        // The request reaches only the proxy, and the origin server gets nothing.
        assertTrue(server.requests.isEmpty())
        // Clearing the proxy address makes later downloads go straight to the origin.
        dart.call("configProxyAddress", null)

        File(dart.activity.filesDir, "existing.bin").writeText("mine")
        dart.call("configSkipExistingFiles", 0)
        dart.call("enqueue", task("existing", server.url("/f")))
        dart.awaitStatus("existing", "complete")
        assertEquals("mine", File(dart.activity.filesDir, "existing.bin").readText())
        // The existing file is kept and no request is made, yet the task still completes.
        assertTrue(server.requests.isEmpty())
        dart.call("configSkipExistingFiles", -1)

        dart.call("configUseCacheDir", true)
        dart.call("enqueue", task("cached", server.url("/f")))
        dart.awaitStatus("cached", "complete")
        // With the cache directory on, the file lands under cacheDir.
        assertArrayEquals(bytes, File(dart.activity.cacheDir, "cached.bin").readBytes())

        dart.call("configTempFilePath", File(dart.activity.filesDir, "no/such/dir").path)
        dart.call("enqueue", task("noTemp", server.url("/f")))
        dart.awaitStatus("noTemp", "failed")
        // A temp path that does not exist fails the task, and its last status update reports a
        // fileSystem error type.
        assertTrue(dart.received.last { it.method == "statusUpdate" }.arguments.toString().contains("\"type\":\"fileSystem\""))
    }

    @Test
    fun suggestedFilename() {
        val json = task("t", server.url("/f"))
        assertEquals("a b.txt", dart.call("testSuggestedFilename", listOf(json, "attachment; filename=\"a b.txt\"")))
        // An empty header falls back to the task's own file name.
        assertEquals("t.bin", dart.call("testSuggestedFilename", listOf(json, "")))
        // When both are present, filename* wins and its percent-encoding is decoded.
        assertEquals("x y.txt", dart.call("testSuggestedFilename", listOf(json, "attachment; filename=\"z\"; filename*=UTF-8''x%20y.txt")))
        assertEquals("plain.txt", dart.call("testSuggestedFilename", listOf(json, "attachment; filename=plain.txt")))
        // A plus sign stays literal in filename* rather than becoming a space.
        assertEquals("a+b.txt", dart.call("testSuggestedFilename", listOf(json, "attachment; filename*=UTF-8''a+b.txt")))
        // An unknown charset in filename* falls back to the task's file name.
        assertEquals("t.bin", dart.call("testSuggestedFilename", listOf(json, "attachment; filename*=BOGUS''x.txt")))
    }

    @Test
    fun sharedStoragePermissionsAndOpenFile() {
        val file = File(dart.activity.filesDir, "song.mp3").apply { writeBytes(bytes) }
        assertEquals(true, dart.call("openFile", listOf(file.path, null)))
        val intent = shadowOf(dart.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "audio/mpeg", intent.action to intent.type)
        assertEquals("content://com.unicornsonlsd.finamp.fileprovider/files/song.mp3", intent.data.toString())
        // The view intent carries the MIME type from the .mp3 extension and grants read access to
        // the content URI.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertNull(dart.call("pathInSharedStorage", listOf(file.path, 0, "music")))
        val moved = dart.call("moveToSharedStorage", listOf(file.path, 0, "music")) as String
        assertEquals(moved, dart.call("pathInSharedStorage", listOf(file.path, 0, "music")))
        assertArrayEquals(bytes, File(moved).readBytes())
        // A second move of the same path returns null.
        assertNull(dart.call("moveToSharedStorage", listOf(file.path, 0, "music")))

        assertEquals(1, dart.call("permissionStatus", 0))
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            // SDK_INT is a static field shared across tests, so it is always put back to 35 in
            // finally.
            assertEquals(2, dart.call("permissionStatus", 0))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        shadowOf(dart.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(2, dart.call("permissionStatus", 0))
        val granted = dart.send("requestPermission", 1)
        Thread.sleep(300)
        // The request is not made within 300 ms, so it only starts some time after the call.
        assertNull(shadowOf(dart.activity).lastRequestedPermission)
        Dart.waitFor { shadowOf(dart.activity).lastRequestedPermission != null }
        // Feeding a granted result, with this request code, completes the pending call with true.
        dart.activity.onRequestPermissionsResult(374, arrayOf(), intArrayOf(PackageManager.PERMISSION_GRANTED))
        Dart.waitFor { granted.isDone }
        assertEquals(true, granted.get())
        // openFile now returns false for the original path.
        assertFalse(dart.call("openFile", listOf(file.path, null)) as Boolean)
    }
}
