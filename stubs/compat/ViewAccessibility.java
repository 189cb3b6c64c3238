// Stand-in for the app's own minified copy of the RecyclerView library, whose names no published library has: sets a view's accessibility delegate.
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
