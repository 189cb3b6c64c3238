// Stand-in for the Flutter engine: the callback that receives the encoded reply to a message.
package callbacks;

public interface ReplyCallback {
    void reply(byte[] reply);
}
