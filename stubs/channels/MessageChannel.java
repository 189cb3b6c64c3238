// Stand-in for the Flutter engine: a named channel of messages encoded by a ChannelCodec.
package channels;

import messaging.ChannelCodec;
import messaging.Messenger;

public final class MessageChannel {
    public interface Reply {
        void reply(Object reply);
    }

    public interface Handler {
        void onMessage(Object message, Reply reply);
    }

    public final Messenger messenger;
    public final String name;
    public final ChannelCodec codec;

    /** The last argument, a task queue for the handler, is not used: handlers run on the sender's thread. */
    public MessageChannel(Messenger messenger, String name, ChannelCodec codec, Object taskQueue) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void send(Object message, Reply reply) {
        messenger.send(name, codec.encode(message), reply == null ? null : bytes -> reply.reply(codec.decode(bytes)));
    }

    public void setMessageHandler(Handler handler) {
        messenger.setMessageHandler(name, handler == null ? null
                : (bytes, reply) -> handler.onMessage(codec.decode(bytes), value -> reply.reply(codec.encode(value))));
    }
}
