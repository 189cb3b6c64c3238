// Stand-in for the app's own minified copy of the RecyclerView library, whose names no published library has: the marker of a deleted slot.
package collection;

public final class Markers {
    public static final Object DELETED = new Object();

    private Markers() {
    }
}
