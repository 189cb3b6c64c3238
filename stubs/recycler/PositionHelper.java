// Stand-in for the app's own minified copy of the RecyclerView library, whose names no published library has: the adapter position helper; with no pending updates a position is its own offset.
package recycler;

public final class PositionHelper {
    public int offsetPosition(int position, int start) {
        return position + start;
    }
}
