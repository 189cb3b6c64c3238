// Stand-in for the Flutter engine: an in-process messenger with two ends. The app uses this object;
// the Dart side, absent here, is played on its peer `dart`.
package engine;

import callbacks.ReplyCallback;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import messaging.Messenger;

public final class EngineMessenger implements Messenger {
    private final Map<String, MessageHandler> handlers = new ConcurrentHashMap<>();
    /** The other end: what is sent on one end reaches the handlers set on the other. */
    public final EngineMessenger dart;

    public EngineMessenger() {
        dart = new EngineMessenger(this);
    }

    private EngineMessenger(EngineMessenger peer) {
        dart = peer;
    }

    @Override
    public void send(String channel, byte[] message, ReplyCallback reply) {
        MessageHandler handler = dart.handlers.get(channel);
        ReplyCallback callback = reply != null ? reply : r -> { };
        if (handler == null) {
            callback.reply(null);
        } else {
            handler.onMessage(message, callback);
        }
    }

    @Override
    public void setMessageHandler(String channel, MessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }
}
