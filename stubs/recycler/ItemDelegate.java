// Stand-in for the RecyclerView library (served only by Google's repository): the item accessibility delegate, with the delegates it replaced by view.
package recycler;

import java.util.WeakHashMap;

public final class ItemDelegate {
    public final WeakHashMap originalDelegates = new WeakHashMap();
}
