// Stand-in for the app's own minified copy of the RecyclerView library, whose names no published library has: the item animator; ends a holder's running animation.
package recycler;

import java.util.HashSet;
import java.util.Set;

public class HolderAnimator {
    public final Set<ItemHolder> running = new HashSet<>();

    public void endAnimation(ItemHolder holder) {
        running.remove(holder);
    }
}
