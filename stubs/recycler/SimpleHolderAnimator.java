// Stand-in for the app's own minified copy of the RecyclerView library, whose names no published library has: an item animator that may animate changes.
package recycler;

public class SimpleHolderAnimator extends HolderAnimator {
    public boolean supportsChangeAnimations = true;
}
