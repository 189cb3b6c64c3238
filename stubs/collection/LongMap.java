// Stand-in for the app's own minified copy of the RecyclerView library, whose names no published library has: a map from long keys to values in parallel arrays, whose deleted slots
// hold Markers.DELETED until garbage is collected.
package collection;

public final class LongMap {
    public long[] keys = new long[4];
    public Object[] values = new Object[4];
    public int count;
    public boolean garbage;

    public int size() {
        return count;
    }

    public Object valueAt(int index) {
        return values[index];
    }
}
