// Stand-in for the RecyclerView library (served only by Google's repository): the layout pass's state: item count and pre-layout.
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
