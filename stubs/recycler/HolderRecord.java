// Stand-in for the RecyclerView library (served only by Google's repository): a holder's layout record, reused through a pool.
package recycler;

import java.util.ArrayDeque;

public final class HolderRecord {
    public static final class Pool {
        private final ArrayDeque<HolderRecord> free = new ArrayDeque<>();

        public synchronized HolderRecord acquire() {
            HolderRecord record = free.poll();
            return record != null ? record : new HolderRecord();
        }

        public synchronized void release(HolderRecord record) {
            free.push(record);
        }

        public synchronized int size() {
            return free.size();
        }
    }

    public static final Pool pool = new Pool();
    public int flags;
}
