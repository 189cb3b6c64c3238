// Stand-in for the media player library: audio attributes, with their platform form.
package media;

import android.media.AudioAttributes;

public final class PlaybackAttributes {
    public static final class PlatformAttributes {
        public final AudioAttributes audioAttributes;

        PlatformAttributes(AudioAttributes audioAttributes) {
            this.audioAttributes = audioAttributes;
        }
    }

    public final int usage;
    public final int contentType;

    public PlaybackAttributes(int usage, int contentType) {
        this.usage = usage;
        this.contentType = contentType;
    }

    public PlatformAttributes platformAttributes() {
        // Builds audio attributes from usage and content type only; the library's attributes also
        // carry flags, capture policy and spatialization behavior.
        return new PlatformAttributes(new AudioAttributes.Builder().setUsage(usage).setContentType(contentType).build());
    }
}
