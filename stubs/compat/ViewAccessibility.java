// Stand-in for the RecyclerView library (served only by Google's repository): sets a view's accessibility delegate.
package compat;

import android.view.View;

public final class ViewAccessibility {
    private ViewAccessibility() {
    }

    public static void setDelegate(View view, AccessibilityDelegate delegate) {
        if (view != null) {
            view.setAccessibilityDelegate(delegate);
        }
    }
}
