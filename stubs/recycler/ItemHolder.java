// Stand-in for the app's own minified copy of the RecyclerView library, whose names no published library has: an item view's holder, its flags and scrap state.
package recycler;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import app.platform.ViewRecycler;
import java.util.ArrayList;
import java.util.List;

public class ItemHolder {
    public static final int FLAG_UPDATE = 2;
    public static final int FLAG_INVALID = 4;
    public static final int FLAG_REMOVED = 8;
    public static final int FLAG_NOT_RECYCLABLE = 16;
    public static final int FLAG_RETURNED_FROM_SCRAP = 32;
    public static final int FLAG_TMP_DETACHED = 256;

    public final View itemView;
    public int flags;
    public int position = -1;
    public RecyclerView ownerView;
    public RecyclerView nestedRecyclerView;
    public ViewRecycler scrapContainer;
    public boolean inChangeScrap;
    public boolean transientlyAttached;
    private final List<Object> payloads = new ArrayList<>();

    public ItemHolder(View itemView) {
        this.itemView = itemView;
        itemView.setLayoutParams(new RecyclerView.LayoutParams(this));
    }

    /** Clears the flags, position and payloads so the holder can be bound again. */
    public void reset() {
        flags = 0;
        position = -1;
        payloads.clear();
        nestedRecyclerView = null;
    }

    public void addFlags(int added) {
        flags |= added;
    }

    /**
     * Gives the plain position, unlike RecyclerView, which returns the pre-layout position while
     * one is set.
     */
    public int layoutPosition() {
        return position;
    }

    public List<Object> payloads() {
        return payloads;
    }

    public boolean isScrapped() {
        return scrapContainer != null;
    }

    public boolean wasReturnedFromScrap() {
        return (flags & FLAG_RETURNED_FROM_SCRAP) != 0;
    }

    public boolean isTempDetached() {
        return (flags & FLAG_TMP_DETACHED) != 0;
    }

    /**
     * Checks only the flag, while RecyclerView also counts a holder whose view has transient state
     * as not recyclable.
     */
    public boolean isRecyclable() {
        return (flags & FLAG_NOT_RECYCLABLE) == 0;
    }

    public boolean isInvalid() {
        return (flags & FLAG_INVALID) != 0;
    }

    public boolean isRemoved() {
        return (flags & FLAG_REMOVED) != 0;
    }

    public boolean isUpdated() {
        return (flags & FLAG_UPDATE) != 0;
    }

    public boolean isTransientlyAttached() {
        return transientlyAttached;
    }
}
