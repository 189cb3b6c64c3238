// Stand-in for the app's own minified copy of the RecyclerView library, whose names no published library has: the holders tracked across a layout: old changed holders by id and
// layout records by holder.
package tracking;

import collection.LongMap;
import collection.SimpleMap;

public final class HolderInfoStore {
    public Object oldChangedHolders = new LongMap();
    public Object layoutHolders = new SimpleMap();
}
