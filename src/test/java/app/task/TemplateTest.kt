/*
 * Sends a list template from the Dart side and checks the rows the activity's template builder
 * creates from it. A local Server serves one real PNG, and the rows show which images became
 * bitmap icons and which were left out. An unsupported template type must come back as an error.
 */
package app.task

import android.graphics.Bitmap
import androidx.car.app.model.Row
import androidx.core.graphics.drawable.IconCompat
import com.unicornsonlsd.finamp.MainActivity
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.Dart
import support.Server

@RunWith(RobolectricTestRunner::class)
class TemplateTest {
    @Test
    fun listTemplateWithIconsAndUnsupportedType() = Server().use { server ->
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        server.files["/icon.png"] = png.toByteArray()
        val dart = Dart(MainActivity.templateChannel)
        val items = listOf(
            mapOf("title" to "One", "image" to server.url("/icon.png")),
            mapOf("title" to "Two"),
            mapOf("title" to "Three", "image" to "http://127.0.0.1:1/missing.png")
        )
        assertEquals(true, dart.call("FAAListTemplate", mapOf("title" to "Albums", "items" to items)))
        val rows = dart.activity.templateBuilder.root!!.singleList!!.items.map { it as Row }
        // Each item becomes one row, in list order.
        assertEquals(listOf("One", "Two", "Three"), rows.map { it.title.toString() })
        assertEquals(IconCompat.TYPE_BITMAP, rows[0].image!!.icon!!.type)
        assertNull(rows[1].image)
        // A row gets an image only when its image loads; both the missing URL and the failed load
        // leave it null.
        assertNull(rows[2].image)
        // The error reply includes the unsupported type name.
        assertEquals("error Unsupported template type Template type: FAAGridTemplate is not supported", dart.call("FAAGridTemplate", emptyMap<String, Any>()))
    }
}
