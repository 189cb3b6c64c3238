// Stand-in for the app's own minified copy of the RecyclerView library, whose names no published library has: the layout pass's state: item count and pre-layout.
package recycler;

public final class LayoutState {
    public int count;
    public boolean preLayout;

    public int itemCount() {
        return count;
    }

    @Override
    public String toString() {
        return "LayoutState{count=" + count + ", preLayout=" + preLayout + "}";
    }
}
