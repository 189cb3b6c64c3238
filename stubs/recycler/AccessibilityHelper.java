// Stand-in for the RecyclerView library (served only by Google's repository): the list's accessibility helper.
package recycler;

public final class AccessibilityHelper {
    public ItemDelegate itemDelegate = new ItemDelegate();
}
