// Stand-in for the media player library: a track's format.
package media;

public final class TrackFormat {
    public final String mimeType;
    public final int channelCount;
    public final int sampleRate;

    public TrackFormat(String mimeType, int channelCount, int sampleRate) {
        this.mimeType = mimeType;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
    }
}
