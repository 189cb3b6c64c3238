// Stand-in for the RecyclerView library (served only by Google's repository): an item animator that may animate changes.
package recycler;

public class SimpleHolderAnimator extends HolderAnimator {
    public boolean supportsChangeAnimations = true;
}
