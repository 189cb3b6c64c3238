// Stand-in for the app's own minified copy of the RecyclerView library, whose names no published library has: the item accessibility delegate, with the delegates it replaced by view.
package recycler;

import java.util.WeakHashMap;

public final class ItemDelegate {
    public final WeakHashMap originalDelegates = new WeakHashMap();
}
