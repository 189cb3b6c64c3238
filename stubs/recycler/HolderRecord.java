// Stand-in for the app's own minified copy of the RecyclerView library, whose names no published library has: a holder's layout record, reused through a pool.
package recycler;

import java.util.ArrayDeque;

public final class HolderRecord {
    public static final class Pool {
        private final ArrayDeque<HolderRecord> free = new ArrayDeque<>();

        public synchronized void release(HolderRecord record) {
            free.push(record);
        }
    }

    public static final Pool pool = new Pool();
    public int flags;
}
