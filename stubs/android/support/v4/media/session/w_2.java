// Stand-in for a minified support-library class that plays two roles: a message buffer, its list
// sized by capacity (new w_2(6)), and the list's child helper: o its callback, p the hidden-children bits, q_2
// the hidden views.
package android.support.v4.media.session;

import android.view.View;
import bits.BitBucket;
import java.util.ArrayList;
import recycler.ChildCallback;

public final class w_2 {
    public Object o;
    public Object p;
    public Object q_2;
    public w_2(int capacity) {
        this.q_2 = new ArrayList<>(capacity);
    }

    public w_2(ChildCallback callback) {
        this.o = callback;
        this.p = new BitBucket();
        this.q_2 = new ArrayList<View>();
    }

    /** Takes the view out of the hidden views. */
    public void I0(View view) {
        ((ArrayList) q_2).remove(view);
    }

    /** The child index of a layout index, which leaves out hidden children. */
    public int f0(int layoutIndex) {
        BitBucket bits = (BitBucket) p;
        int childCount = ((ChildCallback) o).recyclerView.getChildCount();
        int visible = -1;
        for (int index = 0; index < childCount; index++) {
            if (!bits.isSet(index) && ++visible == layoutIndex) {
                return index;
            }
        }
        return -1;
    }
}
