/*
 * Starts the activity through the Dart test helper and checks how platform calls are answered and
 * how the settings and system channels are set up. The settings test registers a handler on the
 * Dart side of the messenger to capture the raw bytes, which proves the channel codec encodes the
 * map. The remaining tests check name mappings, with no activity involved.
 */
package app.platform

import engine.EngineMessenger
import messaging.ChannelCodec
import messaging.Messenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.Dart

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun activityRegistersPluginsAndAnswersCalls() {
        val dart = Dart()
        // Creating the helper is enough for the activity to have its downloader plugin set.
        assertNotNull(dart.activity.downloader)
        assertEquals("35", dart.call("platformVersion"))
        // An unknown method returns a notImplemented error that includes the method name.
        assertEquals("error notImplemented Method nope not implemented", dart.call("nope"))
    }

    @Test
    fun settingsReachDartAsCodecEncodes() {
        val dart = Dart()
        var received: ByteArray? = null
        // Replying with null completes the exchange, so send does not wait on a missing reply.
        dart.activity.messenger.dart.setMessageHandler("flutter/settings") { message, reply -> received = message; reply.reply(null) }
        val settings = mapOf("textScaleFactor" to 1.5, "platformBrightness" to "dark")
        dart.activity.settingsChannel.channel.send(settings, null)
        assertEquals(String(ChannelCodec.INSTANCE.encode(settings)), String(received!!))
        // The captured bytes match the codec's own encoding and decode back to an equal map.
        assertEquals(settings, ChannelCodec.INSTANCE.decode(received))
    }

    @Test
    fun systemChannelNameFollowsMessengerType() {
        val messenger = EngineMessenger()
        assertEquals("flutter/system", SystemChannelHolder(messenger).channel.name)
        // The same object picks a different channel name depending on its static type, so the
        // constructor overload is chosen at compile time.
        assertEquals("flutter/keyevent", SystemChannelHolder(messenger as Messenger).channel.name)
    }

    @Test
    fun clipboardFormatAndOverlayNames() {
        assertEquals(ClipboardFormat.PLAIN_TEXT, ClipboardFormat.fromMimeType("text/plain"))
        for (type in listOf("text/html", null)) {
            val error = runCatching { ClipboardFormat.fromMimeType(type) }.exceptionOrNull()
            // Both an unsupported MIME type and null throw NoSuchFieldException, with the input
            // included in the message.
            assertTrue(error is NoSuchFieldException && error.message == "No such ClipboardContentFormat: $type")
        }
        assertEquals("SystemUiOverlay.top", SystemUiOverlayArea.TOP_OVERLAYS.overlayName)
        assertEquals("SystemUiOverlay.bottom", SystemUiOverlayArea.BOTTOM_OVERLAYS.overlayName)
    }
}
