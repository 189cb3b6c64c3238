package app.task

import android.graphics.Bitmap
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
        val root = dart.activity.templateBuilder.root!!
        assertEquals(listOf("One", "Two", "Three"), root.rows.map { it.title })
        assertEquals(IconCompat.TYPE_BITMAP, root.rows[0].icon!!.icon!!.type)
        assertNull(root.rows[1].icon)
        assertNull(root.rows[2].icon)
        assertEquals("error Unsupported template type Template type: FAAGridTemplate is not supported", dart.call("FAAGridTemplate", emptyMap<String, Any>()))
    }
}
