// Stand-in for the RecyclerView library (served only by Google's repository): the recycled holders of one view type.
package recycler;

import java.util.ArrayList;

public final class ScrapHeap {
    public final ArrayList holders = new ArrayList();
    public int maxScrap = 5;
}
