// Stand-in for the RecyclerView library (served only by Google's repository): the positions to prefetch, by count.
package recycler;

public final class PrefetchRegistry {
    public int count;
}
