package app.platform;

/** A message from the platform on a named channel. */
public final class PlatformMessage {
    public final String channel;
    public final byte[] data;

    public PlatformMessage(String channel, byte[] data) {
        this.channel = channel;
        this.data = data;
    }
}
