// Stand-in for the app's own minified copy of the RecyclerView library, whose names no published library has: the list's accessibility helper.
package recycler;

public final class AccessibilityHelper {
    public ItemDelegate itemDelegate = new ItemDelegate();
}
