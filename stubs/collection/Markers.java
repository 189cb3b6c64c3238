// Stand-in for the RecyclerView library (served only by Google's repository): the marker of a deleted slot.
package collection;

public final class Markers {
    public static final Object DELETED = new Object();

    private Markers() {
    }
}
