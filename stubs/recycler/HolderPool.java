// Stand-in for the app's own minified copy of the RecyclerView library, whose names no published library has: the scrap heaps by view type.
package recycler;

import android.util.SparseArray;

public final class HolderPool {
    public SparseArray scrap = new SparseArray();
    public int count;

    /** The heap for the view type, created empty on first use. */
    public ScrapHeap heapFor(int viewType) {
        ScrapHeap heap = (ScrapHeap) scrap.get(viewType);
        if (heap == null) {
            heap = new ScrapHeap();
            scrap.put(viewType, heap);
        }
        return heap;
    }
}
