package app.platform;

/// The system overlay areas at the top or bottom of the view, each with its
/// serialized name.
public enum SystemUiOverlayArea {
  /// The overlay area at the top of the screen.
  TOP_OVERLAYS("SystemUiOverlay.top"),

  /// The overlay area at the bottom of the screen.
  BOTTOM_OVERLAYS("SystemUiOverlay.bottom");

  /**
   * The serialized name, e.g. "SystemUiOverlay.top" for TOP_OVERLAYS; compare against this, not
   * the constant name.
   */
  public final String overlayName;

  SystemUiOverlayArea(String overlayName) {
    this.overlayName = overlayName;
  }
}
