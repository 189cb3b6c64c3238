/*
 * Wraps one message channel that uses the shared ChannelCodec, with the name picked by constructor
 * overload: an EngineMessenger gives flutter/system and a Messenger gives flutter/keyevent. The
 * overload is chosen from the argument's static type at compile time.
 */
package app.platform;

import channels.MessageChannel;
import engine.EngineMessenger;
import messaging.ChannelCodec;
import messaging.Messenger;

/// Holds the message channel for `flutter/system` or for `flutter/keyevent`.
public final class SystemChannelHolder {
  public final MessageChannel channel;

  public SystemChannelHolder(EngineMessenger messenger) {
    channel = new MessageChannel(messenger, "flutter/system", ChannelCodec.INSTANCE, null);
  }

  public SystemChannelHolder(Messenger messenger) {
    channel = new MessageChannel(messenger, "flutter/keyevent", ChannelCodec.INSTANCE, null);
  }
}
