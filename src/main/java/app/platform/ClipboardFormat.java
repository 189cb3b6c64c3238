package app.platform;

/// The possible clipboard content formats.
public enum ClipboardFormat {
  /// The plain text format.
  PLAIN_TEXT;

  /**
   * Only "text/plain" matches, giving PLAIN_TEXT; any other type, including null, throws
   * NoSuchFieldException.
   */
  public static ClipboardFormat fromMimeType(String mimeType) throws NoSuchFieldException {
    for (ClipboardFormat contentFormat : ClipboardFormat.values()) {
      if ("text/plain".equals(mimeType)) {
        return contentFormat;
      }
    }
    throw new NoSuchFieldException("No such ClipboardContentFormat: " + mimeType);
  }
}
