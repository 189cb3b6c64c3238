// Stand-in for the RecyclerView library (served only by Google's repository): the item animator; ends a holder's running animation.
package recycler;

import java.util.HashSet;
import java.util.Set;

public class HolderAnimator {
    public final Set<ItemHolder> running = new HashSet<>();

    public void endAnimation(ItemHolder holder) {
        running.remove(holder);
    }
}
