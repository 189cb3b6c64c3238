// Stand-in for the app's own minified copy of the RecyclerView library, whose names no published library has: the child helper's link to its list.
package recycler;

import androidx.recyclerview.widget.RecyclerView;

public final class ChildCallback {
    public final RecyclerView recyclerView;

    public ChildCallback(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }
}
