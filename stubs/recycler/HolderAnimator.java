// Stand-in for the app's own minified copy of the RecyclerView library, whose names no published library has: the item animator.
// It runs no animations, so ending a holder's animation has nothing to end.
package recycler;

public class HolderAnimator {
    public void endAnimation(ItemHolder holder) {
    }
}
