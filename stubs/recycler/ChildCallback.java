// Stand-in for the RecyclerView library (served only by Google's repository): the child helper's link to its list.
package recycler;

import androidx.recyclerview.widget.RecyclerView;

public final class ChildCallback {
    public final RecyclerView recyclerView;

    public ChildCallback(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }
}
