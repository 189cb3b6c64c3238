package support

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.Spatializer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The audio device behind the spatializer: it can spatialize 5.1 formats only, and notes each format asked. */
@Implements(Spatializer::class)
class ShadowSpatializer {
    @Implementation
    fun canBeSpatialized(attributes: AudioAttributes, format: AudioFormat): Boolean {
        asked.add(format)
        return format.channelMask == AudioFormat.CHANNEL_OUT_5POINT1
    }

    companion object {
        val asked = mutableListOf<AudioFormat>()
    }
}
