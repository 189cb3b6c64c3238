/*
 * Asks the platform Spatializer whether a track can be spatialized, by building an AudioFormat
 * from the track's channel count and sample rate and pairing it with the platform AudioAttributes.
 * It also builds a small map that marks a byte array as enabled.
 */
package app.platform;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.Spatializer;

import java.util.HashMap;

import media.PlaybackAttributes;
import media.TrackFormat;
import util.MediaUtil;

public final class AudioSpatializerChecker {
    public Object spatializer;
    public boolean enabled;
    public Object extra;
    public Object extraData;

    public boolean canSpatialize(
            PlaybackAttributes audioAttributes, TrackFormat format) {
        String mimeType = format.mimeType;
        int channelCount = format.channelCount;
        // For audio/eac3-joc a count of 16 is looked up as 12; other types and other counts are
        // looked up unchanged.
        if ("audio/eac3-joc".equals(mimeType) && channelCount == 16) {
            channelCount = 12;
        }
        int channelMask = MediaUtil.channelMaskFor(channelCount);
        // A channel count with no mask cannot be spatialized, so the platform is not asked.
        if (channelMask == AudioFormat.CHANNEL_INVALID) {
            return false;
        }
        // The format is always 16-bit PCM, whatever the track's own encoding, and a sample rate of
        // -1 leaves the rate unset.
        AudioFormat.Builder builder = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(channelMask);
        int sampleRate = format.sampleRate;
        if (sampleRate != -1) {
            builder.setSampleRate(sampleRate);
        }
        return ((Spatializer) this.spatializer).canBeSpatialized(
                (AudioAttributes) audioAttributes.platformAttributes().audioAttributes, builder.build());
    }

    /**
     * Returns a new map with enabled set to true and data holding the given array itself, not a
     * copy.
     */
    public static HashMap buildEnabledMap(byte[] data) {
        HashMap hashMap = new HashMap();
        hashMap.put("enabled", true);
        hashMap.put("data", data);
        return hashMap;
    }
}
