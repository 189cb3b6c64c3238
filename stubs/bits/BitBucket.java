// Stand-in for the app's own minified copy of the RecyclerView library, whose names no published library has: the child helper's bit set of hidden children.
package bits;

import java.util.BitSet;

public final class BitBucket {
    private final BitSet bits = new BitSet();

    public boolean isSet(int index) {
        return bits.get(index);
    }

    public void set(int index) {
        bits.set(index);
    }

    public void clear(int index) {
        bits.clear(index);
    }

    public int countSetBefore(int index) {
        return bits.get(0, index).cardinality();
    }
}
