// Stand-in for the app's own minified copy of the RecyclerView library, whose names no published library has: an accessibility delegate.
package compat;

import android.view.View;

public class AccessibilityDelegate extends View.AccessibilityDelegate {
}
