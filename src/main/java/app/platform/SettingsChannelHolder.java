/*
 * Wraps one flutter/settings message channel that uses the shared ChannelCodec on the given engine
 * messenger, plus a w_2. Both fields are final and set once in the constructor.
 */
package app.platform;

import android.support.v4.media.session.w_2;

import channels.MessageChannel;
import engine.EngineMessenger;
import messaging.ChannelCodec;

/// Holds the message channel for `flutter/settings`.
public final class SettingsChannelHolder {
  public final MessageChannel channel;
  public final w_2 messageBuffer;
  
  public SettingsChannelHolder(EngineMessenger messenger) {
    this.messageBuffer = new w_2(6);
    this.channel = new MessageChannel(messenger, "flutter/settings", ChannelCodec.INSTANCE, null);
  }
}
