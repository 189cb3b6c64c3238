// Stand-in for the app's own minified copy of the RecyclerView library, whose names no published library has: the recycled holders of one view type.
package recycler;

import java.util.ArrayList;

public final class ScrapHeap {
    public final ArrayList holders = new ArrayList();
    public int maxScrap = 5;
}
