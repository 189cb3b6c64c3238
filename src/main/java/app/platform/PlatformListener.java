/*
 * Callback contract for enable state, mode and visibility, for start, resize, scroll, dispatch and
 * frame events, and for messages sent with a reply callback.
 */
package app.platform;

import callbacks.ReplyCallback;

public interface PlatformListener {
    boolean isEnabled();
    void setEnabled(boolean enabled);
    void setMode(int mode);
    void setVisibility(int visibility);
    void onStart(EventData pointer);
    void onResize(int pointer_id, int frameHeight);
    void onScroll(int i, double p1, double p2);
    void sendMessage(PlatformMessage message, ReplyCallback reply);
    void dispatch(EventData pointer);
    void dispatchFrame(FrameEvent frame);
    long getEventId(EventData pointer);
}
