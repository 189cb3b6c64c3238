/*
 * Holds an event's kind, position and label in final fields, so an instance never changes after
 * construction. The three constructors take these values in different orders, alongside other
 * arguments.
 */
package app.platform;

import java.nio.ByteBuffer;

/// An event's kind, position and label.
public final class EventData {
  public final int position;
  public final int kind;
  public final String label;

  public EventData(
      String label,
      int position,
      int kind,
      int flags,
      long eventId) {
    this.label = label;
    this.position = position;
    this.kind = kind;
  }

  public EventData(
      int kind,
      String label,
      double timestamp,
      double tapCount,
      double x,
      double y,
      int position,
      int flags,
      ByteBuffer buffer) {
    this.kind = kind;
    this.label = label;
    this.position = position;
  }

  public EventData(
      int kind,
      int position,
      String label) {
    this.kind = kind;
    this.position = position;
    this.label = label;
  }
}
