// Stand-in for the app's own minified copy of the RecyclerView library, whose names no published library has: a holder's layout record
// and the pool it is released to; nothing takes records from the pool, so it keeps none.
package recycler;

public final class HolderRecord {
    public static final class Pool {
        public void release(HolderRecord record) {
        }
    }

    public static final Pool pool = new Pool();
    public int flags;
}
