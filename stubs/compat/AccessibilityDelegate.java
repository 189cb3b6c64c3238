// Stand-in for the RecyclerView library (served only by Google's repository): an accessibility delegate.
package compat;

import android.view.View;

public class AccessibilityDelegate extends View.AccessibilityDelegate {
}
