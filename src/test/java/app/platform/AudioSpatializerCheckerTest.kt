/*
 * Checks that AudioSpatializerChecker turns a track format into an audio format query and asks the
 * platform spatializer, using ShadowSpatializer to record every query. Later assertions read the
 * recorded channel masks and sample rates. A second part checks that buildEnabledMap builds a
 * fresh map on each call and stores the given byte array as it is.
 */
package app.platform

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import org.robolectric.RuntimeEnvironment
import media.PlaybackAttributes
import media.TrackFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import support.ShadowSpatializer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSpatializer::class])
class AudioSpatializerCheckerTest {
    @Test
    fun asksTheSpatializerWithTheChannelMask() {
        val checker = AudioSpatializerChecker()
        // The real spatializer comes from the application's AudioManager; the registered shadow
        // intercepts its calls.
        checker.spatializer = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)!!.spatializer
        val attributes = PlaybackAttributes(AudioAttributes.USAGE_MEDIA, AudioAttributes.CONTENT_TYPE_MUSIC)
        // asked is static on the shadow, so it is cleared to drop queries left by other tests.
        ShadowSpatializer.asked.clear()
        assertFalse(checker.canSpatialize(attributes, TrackFormat("audio/raw", 2, 48000)))
        assertTrue(checker.canSpatialize(attributes, TrackFormat("audio/raw", 6, -1)))
        assertFalse(checker.canSpatialize(attributes, TrackFormat("audio/eac3-joc", 16, 48000)))
        // Four calls record only three queries, so one of these formats is answered without asking
        // the spatializer at all.
        assertFalse(checker.canSpatialize(attributes, TrackFormat("audio/raw", 9, 48000)))
        val masks = ShadowSpatializer.asked.map { it.channelMask }
        assertEquals(listOf(AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.CHANNEL_OUT_5POINT1, AudioFormat.CHANNEL_OUT_7POINT1POINT4), masks)
        assertEquals(48000, ShadowSpatializer.asked[0].sampleRate)
        // The unknown rate of -1 in the second call is passed on as 0.
        assertEquals(0, ShadowSpatializer.asked[1].sampleRate)

        val data = byteArrayOf(1, 2)
        val first = AudioSpatializerChecker.buildEnabledMap(data)
        val second = AudioSpatializerChecker.buildEnabledMap(data)
        // Each call returns a new map, so callers can change one without touching another.
        assertNotSame(first, second)
        assertEquals(true, first["enabled"])
        // The array is stored by reference rather than copied.
        assertSame(data, second["data"])
    }
}
