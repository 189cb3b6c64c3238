// Stand-in for the RecyclerView library (served only by Google's repository): the adapter position helper; with no pending updates a position is its own offset.
package recycler;

public final class PositionHelper {
    public int offsetPosition(int position, int start) {
        return position + start;
    }
}
