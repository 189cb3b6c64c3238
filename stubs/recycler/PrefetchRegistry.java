// Stand-in for the app's own minified copy of the RecyclerView library, whose names no published library has: the positions to prefetch, by count.
package recycler;

public final class PrefetchRegistry {
    public int count;
}
