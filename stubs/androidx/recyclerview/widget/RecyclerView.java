// Stand-in for the app's own minified copy of the RecyclerView library, whose names no published library has: the list view whose
// fields ViewRecycler reads: o0 accessibility helper, k0 layout state, r info store, Q animator, j0
// prefetch registry, q child helper, p position helper.
package androidx.recyclerview.widget;

import android.content.Context;
import android.support.v4.media.session.w_2;
import android.view.View;
import android.view.ViewGroup;
import recycler.AccessibilityHelper;
import recycler.ChildCallback;
import recycler.HolderAnimator;
import recycler.ItemHolder;
import recycler.LayoutState;
import recycler.PositionHelper;
import recycler.PrefetchRegistry;
import tracking.HolderInfoStore;

public class RecyclerView extends ViewGroup {
    /** Layout params that carry the view's holder. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public final ItemHolder holder;

        public LayoutParams(ItemHolder holder) {
            super(MATCH_PARENT, WRAP_CONTENT);
            this.holder = holder;
        }
    }

    public AccessibilityHelper o0;
    public LayoutState k0;
    public final HolderInfoStore r = new HolderInfoStore();
    public HolderAnimator Q;
    public final PrefetchRegistry j0 = new PrefetchRegistry();
    public final w_2 q = new w_2(new ChildCallback(this));
    public final PositionHelper p = new PositionHelper();

    public RecyclerView(Context context) {
        super(context);
    }

    /** Drops the holder's reference to a nested list. */
    public static void d(ItemHolder holder) {
        holder.nestedRecyclerView = null;
    }

    /** The holder of an item view, or null for a view that is not an item. */
    public static ItemHolder r(View view) {
        if (view == null || !(view.getLayoutParams() instanceof LayoutParams)) {
            return null;
        }
        return ((LayoutParams) view.getLayoutParams()).holder;
    }

    /** Detaches the child at the index from the parent, keeping it for reattachment. */
    public static void a(RecyclerView parent, int index) {
        parent.detachViewFromParent(index);
    }

    /** A label for exception messages. */
    public String o() {
        return " " + super.toString() + ", state:" + k0;
    }

    @Override
    public void removeDetachedView(View child, boolean animate) {
        super.removeDetachedView(child, animate);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
