// Stand-in for the app's own minified copy of the RecyclerView library, whose names no published library has: the child helper's bit set of hidden children.
package bits;

import java.util.BitSet;

public final class BitBucket {
    private final BitSet bits = new BitSet();

    public boolean isSet(int index) {
        return bits.get(index);
    }

    public void clear(int index) {
        bits.clear(index);
    }

    /** Drops the bit at the index; the bits above it move down by one, as their children do. */
    public void remove(int index) {
        BitSet above = bits.get(index + 1, Math.max(index + 1, bits.length()));
        bits.clear(index, Math.max(index, bits.length()));
        for (int i = above.nextSetBit(0); i >= 0; i = above.nextSetBit(i + 1)) {
            bits.set(index + i);
        }
    }

    public int countSetBefore(int index) {
        return bits.get(0, index).cardinality();
    }
}
