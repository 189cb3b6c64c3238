/*
 * Serves two separate uses of the same fields, whose types depend on the constructor that built
 * the instance. Built from worker and priority counts, it is a pool of worker threads. Tasks wait
 * in a FIFO queue, and a task with a key stays with the worker that first took that key. Each
 * handed-out task is posted to its worker's handler. Built around a RecyclerView, the same fields
 * hold the attached scrap, change scrap and cached item holders. These holders are searched by
 * position, taken back from hidden views, scrapped, recycled into a shared holder pool and
 * trimmed. Methods cast the fields to the types their use expects.
 */
package app.platform;

import android.os.HandlerThread;
import android.support.v4.media.session.w_2;
import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import bits.BitBucket;

import collection.LongMap;
import collection.Markers;
import collection.SimpleMap;

import compat.AccessibilityDelegate;
import compat.ViewAccessibility;

import recycler.AccessibilityHelper;
import recycler.ChildCallback;
import recycler.HolderAnimator;
import recycler.HolderPool;
import recycler.HolderRecord;
import recycler.ItemDelegate;
import recycler.ItemHolder;
import recycler.LayoutState;
import recycler.PrefetchRegistry;
import recycler.ScrapHeap;
import recycler.SimpleHolderAnimator;

import tasks.DispatchRunnable;

import tracking.HolderInfoStore;

import workers.Worker;
import workers.WorkerPool;
import workers.WorkerTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class ViewRecycler implements WorkerPool {
    public int workerCount;
    /**
     * In the pool use, this is the prefix of each worker's name; in the recycler use, it is the
     * attached scrap list.
     */
    public final Serializable logTag;
    /**
     * In the pool use, this holds the workers that activate has given a task; in the recycler use,
     * it holds the HolderPool that getPool builds lazily, starting as null.
     */
    public Object idleWorkers;
    /**
     * In the pool use, this is the priority passed to each new worker; in the recycler use, it is
     * the cache limit that trim copies from workerCount.
     */
    public int priority;
    /**
     * In the pool use, this holds pending tasks in FIFO order; in the recycler use, it is the
     * change scrap list, null until the first holder is put there.
     */
    public Serializable queue;
    /**
     * In the pool use, this holds the started workers not yet given a task; in the recycler use,
     * it holds the cached holders.
     */
    public final Serializable workers;
    /**
     * In the pool use, this maps a task key to the worker that first took a task with it; in the
     * recycler use, it is the owning RecyclerView.
     */
    public final Object byKey;

    public ViewRecycler(int workerCount, int priority) {
        this.queue = new LinkedList();
        this.workers = new HashSet();
        this.idleWorkers = new HashSet();
        this.byKey = new HashMap();
        this.logTag = "Sqflite";
        this.workerCount = workerCount;
        this.priority = priority;
    }

    @Override
    public synchronized void enqueue(WorkerTask task) {
        ((LinkedList) this.queue).add(task);
        // Iterates a copy because activate moves workers out of this set, and removing from the
        // set being iterated would throw ConcurrentModificationException. One enqueue can let
        // several workers each take a queued task.
        Iterator iterator = new HashSet((HashSet) this.workers).iterator();
        while (iterator.hasNext()) {
            activate((Worker) iterator.next());
        }
    }

    @Override
    public synchronized void stopAll() {
        Iterator iterator = ((HashSet) this.workers).iterator();
        while (iterator.hasNext()) {
            Worker worker = (Worker) iterator.next();
            // Each worker is locked while its thread is quit and both its thread and handler are
            // cleared. A worker whose thread is already null is skipped.
            synchronized (worker) {
                HandlerThread handlerThread = worker.handlerThread;
                if (handlerThread != null) {
                    handlerThread.quit();
                    worker.handlerThread = null;
                    worker.handler = null;
                }
            }
        }
        // Workers that have a task get the same shutdown. Neither set is emptied, so every worker
        // stays registered.
        Iterator idleIterator = ((HashSet) this.idleWorkers).iterator();
        while (idleIterator.hasNext()) {
            Worker idleWorker = (Worker) idleIterator.next();
            synchronized (idleWorker) {
                HandlerThread idleThread = idleWorker.handlerThread;
                if (idleThread != null) {
                    idleThread.quit();
                    idleWorker.handlerThread = null;
                    idleWorker.handler = null;
                }
            }
        }
    }

    public void recycleView(ItemHolder holder, boolean dispatchRecycled) {
        RecyclerView.d(holder);
        RecyclerView recyclerView = (RecyclerView) this.byKey;
        AccessibilityHelper accessibilityHelper = recyclerView.o0;
        // With a helper present, the view's accessibility delegate is put back to the one saved in
        // originalDelegates, and that entry is removed; with no item delegate it is set to null.
        if (accessibilityHelper != null) {
            ItemDelegate itemDelegate = accessibilityHelper.itemDelegate;
            ViewAccessibility.setDelegate(holder.itemView, itemDelegate != null ? (AccessibilityDelegate) itemDelegate.originalDelegates.remove(holder.itemView) : null);
        }
        // Tracking data is dropped only when dispatchRecycled is true and k0 is non-null.
        if (dispatchRecycled && recyclerView.k0 != null) {
            HolderInfoStore infoStore = recyclerView.r;
            LongMap oldChangedHolders = (LongMap) infoStore.oldChangedHolders;
            // Scans from the end and stops at the first slot holding this holder. The value is
            // overwritten with the DELETED marker and garbage is set, instead of shifting the
            // arrays; a slot already holding DELETED is left as is.
            for (int index = oldChangedHolders.size() - 1; index >= 0; index--) {
                if (holder == oldChangedHolders.valueAt(index)) {
                    Object[] values = oldChangedHolders.values;
                    Object value = values[index];
                    Object deleted = Markers.DELETED;
                    if (value != deleted) {
                        values[index] = deleted;
                        oldChangedHolders.garbage = true;
                    }
                    break;
                }
            }
            // The layout record, if any, has its flags cleared and is given back to the shared
            // HolderRecord pool.
            HolderRecord record = (HolderRecord) ((SimpleMap) infoStore.layoutHolders).remove(holder);
            if (record != null) {
                record.flags = 0;
                HolderRecord.pool.release(record);
            }
        }
        holder.ownerView = null;
        // Holders always go to the view-type-0 heap. When that heap already holds maxScrap
        // holders, the holder is dropped without a reset; with maxScrap 5 and five stored, a sixth
        // is not kept.
        HolderPool pool = getPool();
        ArrayList scrapHolders = pool.heapFor(0).holders;
        ScrapHeap heap = (ScrapHeap) pool.scrap.get(0);
        if (heap.maxScrap <= scrapHolders.size()) {
            return;
        }
        holder.reset();
        scrapHolders.add(holder);
    }

    public synchronized WorkerTask pollWorkerTask(Worker worker) {
        // Scans in FIFO order. A task is taken when it has no key, when no worker owns its key
        // yet, or when this worker owns it. Example: with queue [A keyed to W1, B unkeyed] polled
        // by W2, A stays queued and B is removed and returned. Returns null when nothing fits.
        Iterator listIterator = ((LinkedList) this.queue).listIterator();
        while (listIterator.hasNext()) {
            WorkerTask task = (WorkerTask) listIterator.next();
            Worker owner = null;
            if (task.getKey() != null) {
                owner = (Worker) ((HashMap) this.byKey).get(task.getKey());
            }
            if (owner == null || owner == worker) {
                listIterator.remove();
                return task;
            }
        }
        return null;
    }

    public HolderPool getPool() {
        // Built on first use with an empty SparseArray and a count of 0; later calls return the
        // same pool.
        if (this.idleWorkers == null) {
            HolderPool newPool = new HolderPool();
            newPool.scrap = new SparseArray();
            newPool.count = 0;
            this.idleWorkers = newPool;
        }
        return (HolderPool) this.idleWorkers;
    }

    public void clearAll() {
        ArrayList cachedViews = (ArrayList) this.workers;
        // Runs from the last index down, so the removal inside recycleAt never shifts an index
        // still to be visited.
        for (int i = cachedViews.size() - 1; i >= 0; i--) {
            recycleAt(i);
        }
        cachedViews.clear();
        // The PrefetchRegistry count is reset once the cache has been emptied.
        PrefetchRegistry prefetchRegistry = ((RecyclerView) this.byKey).j0;
        prefetchRegistry.count = 0;
    }

    public void recycleAt(int i) {
        ArrayList cachedViews = (ArrayList) this.workers;
        // The holder is recycled before it is removed, while get(i) still finds it, and
        // recycleView is told to drop its tracking data.
        recycleView((ItemHolder) cachedViews.get(i), true);
        cachedViews.remove(i);
    }

    public void scrapView(View view) {
        RecyclerView recyclerView = (RecyclerView) this.byKey;
        ItemHolder holder = RecyclerView.r(view);
        // A temporarily detached view is removed from its parent without animation first, so the
        // attached check in assertRecyclable can pass.
        if (holder.isTempDetached()) {
            recyclerView.removeDetachedView(view, false);
        }
        // A holder still in a scrap list is taken out through its scrapContainer, which also
        // clears the returned-from-scrap flag, so assertRecyclable no longer sees it as scrapped.
        if (holder.isScrapped()) {
            holder.scrapContainer.unscrap(holder);
        } else if (holder.wasReturnedFromScrap()) {
            // Only the returned-from-scrap flag is cleared; every other flag is kept.
            holder.flags &= ~ItemHolder.FLAG_RETURNED_FROM_SCRAP;
        }
        assertRecyclable(holder);
        if (holder.isRecyclable()) {
            recycleView(holder, true);
        }
        // A holder that is not recyclable is kept out of the pool, and when Q is set, endAnimation
        // is called on it.
        if (recyclerView.Q == null || holder.isRecyclable()) {
            return;
        }
        recyclerView.Q.endAnimation(holder);
    }

    public void assertRecyclable(ItemHolder holder) {
        // The message reports both conditions; for example, a scrapped holder whose view has no
        // parent gives isScrap:true isAttached:false.
        boolean attached = holder.itemView.getParent() != null;
        if (holder.isScrapped() || attached) {
            throw new IllegalArgumentException(new StringBuilder("Scrapped or attached views may not be recycled. isScrap:")
                    .append(holder.isScrapped()).append(" isAttached:").append(attached).toString());
        }
    }

    /// Looks for a holder at the position in the change scrap, the attached scrap,
    /// the hidden views and the cached views.
    public ItemHolder tryGetViewHolder(int position, long deadline) {
        // In this use, logTag is the attached scrap and workers holds the cached views.
        ArrayList attachedScrap = (ArrayList) this.logTag;
        ArrayList cachedViews = (ArrayList) this.workers;
        RecyclerView recyclerView = (RecyclerView) this.byKey;
        LayoutState state = recyclerView.k0;
        // Positions outside 0 to itemCount minus one throw; with 10 items, position 9 is searched
        // and position 10 throws.
        if (position < 0 || position >= state.itemCount()) {
            throw new IndexOutOfBoundsException("Invalid item position " + position + "(" + position + "). Item count:"
                    + state.itemCount() + recyclerView.o());
        }
        // Change scrap is searched first, and only during pre-layout; outside pre-layout its
        // holders are never returned here.
        if (state.preLayout) {
            ArrayList changedScrap = (ArrayList) this.queue;
            if (changedScrap != null) {
                int size = changedScrap.size();
                if (size != 0) {
                    int index = 0;
                    while (true) {
                        if (index >= size) {
                            break;
                        }
                        ItemHolder holder = (ItemHolder) changedScrap.get(index);
                        if (!holder.wasReturnedFromScrap() && holder.layoutPosition() == position) {
                            // The returned-from-scrap flag makes later searches in the same pass
                            // skip the holder.
                            holder.addFlags(ItemHolder.FLAG_RETURNED_FROM_SCRAP);
                            return holder;
                        }
                        index++;
                    }
                }
            }
        }
        int size = attachedScrap.size();
        int index = 0;
        while (true) {
            // Once the attached scrap is exhausted, this branch tries the hidden views and then
            // the cached views before leaving the loop.
            if (index >= size) {
                // The first hidden view whose holder has this layout position and is neither
                // invalid nor removed is chosen; view stays null when none fits.
                ArrayList hiddenViews = (ArrayList) recyclerView.q.q_2;
                int hiddenCount = hiddenViews.size();
                int hiddenIndex = 0;
                View view;
                while (true) {
                    if (hiddenIndex >= hiddenCount) {
                        view = null;
                        break;
                    }
                    view = (View) hiddenViews.get(hiddenIndex);
                    ItemHolder hiddenHolder = RecyclerView.r(view);
                    if (hiddenHolder.layoutPosition() == position && !hiddenHolder.isInvalid()
                            && !hiddenHolder.isRemoved()) {
                        break;
                    }
                    hiddenIndex++;
                }
                if (view != null) {
                    ItemHolder holder = RecyclerView.r(view);
                    w_2 childHelper = recyclerView.q;
                    BitBucket bucket = (BitBucket) childHelper.p;
                    int indexOfChild = ((ChildCallback) childHelper.o).recyclerView.indexOfChild(view);
                    // The view must be a child and its bit in the bucket must be set, or the
                    // unhide throws instead of going on.
                    if (indexOfChild < 0) {
                        throw new IllegalArgumentException("view is not a child, cannot hide " + view);
                    }
                    if (!bucket.isSet(indexOfChild)) {
                        throw new RuntimeException("trying to unhide a view that was not hidden" + view);
                    }
                    bucket.clear(indexOfChild);
                    childHelper.I0(view);
                    w_2 helperAfterUnhide = recyclerView.q;
                    BitBucket bucketAfterUnhide = (BitBucket) helperAfterUnhide.p;
                    // The layout index is the child index minus the set bits before it; child
                    // index 5 with 2 set bits before it gives 3. It is -1 when the view is not a
                    // child or its bit is still set.
                    int unhiddenIndex = ((ChildCallback) helperAfterUnhide.o).recyclerView.indexOfChild(view);
                    int layoutIndex;
                    if (unhiddenIndex == -1 || bucketAfterUnhide.isSet(unhiddenIndex)) {
                        layoutIndex = -1;
                    } else {
                        layoutIndex = unhiddenIndex - bucketAfterUnhide.countSetBefore(unhiddenIndex);
                    }
                    if (layoutIndex == -1) {
                        throw new IllegalStateException("layout index should not be -1 after unhiding a view:"
                                + holder + recyclerView.o());
                    }
                    w_2 detachHelper = recyclerView.q;
                    // The child index from f0 is used both to remove the bucket entry and in the
                    // RecyclerView.a call, so both act on the same slot.
                    int childIndex = detachHelper.f0(layoutIndex);
                    ((BitBucket) detachHelper.p).remove(childIndex);
                    RecyclerView parent = ((ChildCallback) detachHelper.o).recyclerView;
                    View childAt = parent.getChildAt(childIndex);
                    if (childAt != null) {
                        RecyclerView.r(childAt);
                    }
                    RecyclerView.a(parent, childIndex);
                    RecyclerView owner = (RecyclerView) this.byKey;
                    RecyclerView.r(view);
                    // The unhidden holder goes to change scrap only when it is updated, neither
                    // invalid nor removed, an animator exists, its payloads are empty and the
                    // animator supports change animations. Otherwise it goes to attached scrap.
                    // The change scrap list is created on first use.
                    scrap: {
                        if ((holder.flags & (ItemHolder.FLAG_INVALID | ItemHolder.FLAG_REMOVED)) == 0 && holder.isUpdated()) {
                            HolderAnimator animator = owner.Q;
                            if (animator != null) {
                                List payloads = holder.payloads();
                                SimpleHolderAnimator simpleAnimator = (SimpleHolderAnimator) animator;
                                if (payloads.isEmpty() && simpleAnimator.supportsChangeAnimations
                                        && !holder.isInvalid()) {
                                    if (this.queue == null) {
                                        this.queue = new ArrayList<>();
                                    }
                                    holder.scrapContainer = this;
                                    holder.inChangeScrap = true;
                                    ((ArrayList) this.queue).add(holder);
                                    break scrap;
                                }
                            }
                        }
                        if (holder.isInvalid() && !holder.isRemoved()) {
                            throw null;
                        }
                        // scrapContainer and inChangeScrap record which list holds the holder, so
                        // unscrap can remove it from the right one.
                        holder.scrapContainer = this;
                        holder.inChangeScrap = false;
                        ((ArrayList) this.logTag).add(holder);
                    }
                    // The returned-from-scrap flag is set together with bit 8192.
                    holder.addFlags(8192 | ItemHolder.FLAG_RETURNED_FROM_SCRAP);
                    return holder;
                }
                // Among the cached views, the first valid holder at this position that is not
                // transiently attached is removed from the cache and returned without scrap flags.
                int cachedCount = cachedViews.size();
                for (int cachedIndex = 0; cachedIndex < cachedCount; cachedIndex++) {
                    ItemHolder holder = (ItemHolder) cachedViews.get(cachedIndex);
                    if (!holder.isInvalid() && holder.layoutPosition() == position && !holder.isTransientlyAttached()) {
                        cachedViews.remove(cachedIndex);
                        return holder;
                    }
                }
                break;
            }
            ItemHolder holder = (ItemHolder) attachedScrap.get(index);
            // A match must not already have been returned in this pass, must sit at this position
            // and must be valid; a removed holder matches only in pre-layout. The flag makes a
            // second lookup in the same pass skip it.
            if (!holder.wasReturnedFromScrap() && holder.layoutPosition() == position && !holder.isInvalid()
                    && (state.preLayout || !holder.isRemoved())) {
                holder.addFlags(ItemHolder.FLAG_RETURNED_FROM_SCRAP);
                return holder;
            }
            index++;
        }
        // With no match in any list, the position is passed through p.offsetPosition; a negative
        // result leads to the inconsistency exception.
        int offsetPosition = recyclerView.p.offsetPosition(position, 0);
        if (offsetPosition >= 0) {
            throw null;
        }
        throw new IndexOutOfBoundsException("Inconsistency detected. Invalid item position " + position + "(offset:"
                + offsetPosition + ").state:" + state.itemCount() + recyclerView.o());
    }

    public synchronized void activate(Worker worker) {
        // Only when a task fits does the worker move from workers to idleWorkers, with the task's
        // key bound to it; with no fitting task nothing changes. The task is then posted to the
        // worker's handler.
        WorkerTask task = pollWorkerTask(worker);
        if (task != null) {
            ((HashSet) this.idleWorkers).add(worker);
            ((HashSet) this.workers).remove(worker);
            if (task.getKey() != null) {
                ((HashMap) this.byKey).put(task.getKey(), worker);
            }
            worker.handler.post(new DispatchRunnable(worker, 5, task));
        }
    }

    /**
     * Removes the holder from the list that inChangeScrap names: queue for change scrap, logTag
     * for attached scrap. It then clears the returned-from-scrap flag so the holder can be found again.
     */
    public void unscrap(ItemHolder holder) {
        if (holder.inChangeScrap) {
            ((ArrayList) this.queue).remove(holder);
        } else {
            ((ArrayList) this.logTag).remove(holder);
        }
        holder.scrapContainer = null;
        holder.inChangeScrap = false;
        holder.flags &= ~ItemHolder.FLAG_RETURNED_FROM_SCRAP;
    }

    public void trim() {
        ArrayList cachedViews = (ArrayList) this.workers;
        // Copies workerCount into priority, then recycles from the end until at most that many
        // remain. With 5 cached and workerCount 2, indices 4, 3 and 2 are recycled, leaving 2.
        this.priority = this.workerCount;
        for (int i = cachedViews.size() - 1; i >= 0 && cachedViews.size() > this.priority; i--) {
            recycleAt(i);
        }
    }

    @Override
    public synchronized void start() {
        // Creates workerCount workers, each named logTag followed by its index and started with a
        // DispatchRunnable that carries this pool. Each is added to workers so that enqueue can
        // reach it.
        for (int i = 0; i < this.workerCount; i++) {
            Worker worker = new Worker(((String) this.logTag) + i, this.priority);
            worker.start(new DispatchRunnable(this, 6, worker));
            ((HashSet) this.workers).add(worker);
        }
    }

    /**
     * Stores each argument as given in the field of the same name, creating no lists, sets or
     * maps.
     */
    public ViewRecycler(Integer logTag, int workerCount, Boolean idleWorkers, Integer queue, int priority, Integer workers, Boolean byKey) {
        this.logTag = logTag;
        this.workerCount = workerCount;
        this.idleWorkers = idleWorkers;
        this.queue = queue;
        this.priority = priority;
        this.workers = workers;
        this.byKey = byKey;
    }

    /**
     * Sets up the recycler use. queue stays null until the first change-scrap holder, and
     * workerCount and priority both start at 2, so trim keeps two cached holders unless
     * workerCount is changed.
     */
    public ViewRecycler(RecyclerView recyclerView) {
        this.byKey = recyclerView;
        this.logTag = new ArrayList();
        this.queue = null;
        this.workers = new ArrayList();
        Collections.unmodifiableList((ArrayList) this.logTag);
        this.workerCount = 2;
        this.priority = 2;
    }
}
