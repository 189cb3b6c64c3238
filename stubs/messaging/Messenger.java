// Stand-in for the Flutter engine: a binary messenger that carries encoded messages by channel name.
package messaging;

import callbacks.ReplyCallback;

public interface Messenger {
    interface MessageHandler {
        void onMessage(byte[] message, ReplyCallback reply);
    }

    /** Delivers the message to the handler set for the channel on the other side. */
    void send(String channel, byte[] message, ReplyCallback reply);

    /** Sets (or with null removes) the handler for messages arriving on the channel. */
    void setMessageHandler(String channel, MessageHandler handler);
}
