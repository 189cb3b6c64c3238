package app.platform;

/** A frame's start time and number. */
public final class FrameEvent {
    public final long timeNanos;
    public final long frameNumber;

    public FrameEvent(long timeNanos, long frameNumber) {
        this.timeNanos = timeNanos;
        this.frameNumber = frameNumber;
    }
}
