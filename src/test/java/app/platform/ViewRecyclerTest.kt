/*
 * Tests ViewRecycler in two roles: as a pool of worker threads, built from a size and a thread
 * priority, and as a RecyclerView recycler, built from a view. The recycler tests write directly
 * into the RecyclerView's internal maps, lists and bit sets. They then check where each holder
 * ends up and how its flags and position change. Field names are used as they stand, including the
 * ones whose names do not match what they hold.
 */
package app.platform

import android.os.Process
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import bits.BitBucket
import collection.LongMap
import collection.Markers
import collection.SimpleMap
import compat.AccessibilityDelegate
import java.util.BitSet
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import recycler.AccessibilityHelper
import recycler.HolderRecord
import recycler.ItemHolder
import recycler.LayoutState
import workers.Worker
import workers.WorkerTask

@RunWith(RobolectricTestRunner::class)
class ViewRecyclerTest {
    /**
     * Runs six tasks with keys 1, 1, 2, 2, 3 and null, and returns each task's key with the name
     * of the thread that ran it. The 20 ms sleep keeps tasks overlapping, so they actually spread
     * over the workers.
     */
    private fun runPool(size: Int): List<Pair<Int?, String>> {
        val pool = ViewRecycler(size, Process.THREAD_PRIORITY_BACKGROUND)
        pool.start()
        val ran = CopyOnWriteArrayList<Pair<Int?, String>>()
        val done = CountDownLatch(6)
        for (key in listOf(1, 1, 2, 2, 3, null)) {
            pool.enqueue(WorkerTask(key) { Thread.sleep(20); ran.add(key to Thread.currentThread().name); done.countDown() })
        }
        // The latch counts down once per task, so this waits, for at most ten seconds, until all
        // six have run.
        assertTrue(done.await(10, TimeUnit.SECONDS))
        pool.stopAll()
        // After stopAll every worker has dropped its HandlerThread.
        assertTrue((pool.workers as Set<*>).all { (it as Worker).handlerThread == null })
        return ran
    }

    @Test
    fun workerPoolRunsEveryTaskKeepingKeysOnOneWorker() {
        val ran = runPool(2)
        assertTrue(ran.all { it.second == "Sqflite0" || it.second == "Sqflite1" })
        for (key in listOf(1, 2)) {
            // Tasks that share a key always ran on a single thread, even with two workers
            // available.
            assertEquals(1, ran.filter { it.first == key }.map { it.second }.distinct().size)
        }
        // With one worker, all six tasks run on thread 0.
        assertEquals(6, runPool(1).count { it.second == "Sqflite0" })
    }

    private fun holder() = ItemHolder(View(RuntimeEnvironment.getApplication()))

    @Test
    fun recyclerPoolsTrimsClearsAndUnscraps() {
        val view = RecyclerView(RuntimeEnvironment.getApplication())
        val recycler = ViewRecycler(view)
        val tracked = holder().apply { flags = 4; position = 3 }
        view.k0 = LayoutState()
        (view.r.oldChangedHolders as LongMap).apply { keys[0] = 7L; values[0] = tracked; count = 1 }
        (view.r.layoutHolders as SimpleMap)[tracked] = HolderRecord().apply { flags = 9 }
        recycler.recycleView(tracked, true)
        val heap = recycler.pool.heapFor(0)
        assertSame(tracked, heap.holders.single())
        assertEquals(0, tracked.flags)
        assertEquals(-1, tracked.position)
        // Recycling replaces the map slot with the DELETED marker instead of shifting entries, and
        // removes the layout record completely.
        assertSame(Markers.DELETED, (view.r.oldChangedHolders as LongMap).values[0])
        assertTrue((view.r.layoutHolders as SimpleMap).isEmpty())

        heap.maxScrap = 1
        val dropped = holder().apply { flags = 4 }
        recycler.recycleView(dropped, false)
        // The heap already holds one holder and maxScrap is 1, so the second holder is not added
        // and its flags stay 4.
        assertEquals(1, heap.holders.size)
        assertEquals(4, dropped.flags)

        heap.maxScrap = 10
        @Suppress("UNCHECKED_CAST")
        val cached = recycler.workers as ArrayList<ItemHolder>
        cached.addAll(List(3) { holder() })
        recycler.trim()
        assertEquals(2, cached.size)
        // The trim takes the cache from 3 holders to 2, and the heap grows from 1 to 2, so the
        // removed holder goes into the pool.
        assertEquals(2, heap.holders.size)
        view.j0.count = 4
        recycler.clearAll()
        assertTrue(cached.isEmpty())
        // clearAll empties the cache and also resets view.j0.count.
        assertEquals(0, view.j0.count)

        val scrapped = holder().apply { flags = 32 or 2; scrapContainer = recycler }
        @Suppress("UNCHECKED_CAST")
        (recycler.logTag as ArrayList<ItemHolder>).add(scrapped)
        recycler.unscrap(scrapped)
        assertTrue((recycler.logTag as ArrayList<*>).isEmpty())
        assertNull(scrapped.scrapContainer)
        // Unscrapping removes the holder from the logTag list, clears its container and clears the
        // 32 bit, leaving flags at 2.
        assertEquals(2, scrapped.flags)
        assertFalse(scrapped.inChangeScrap)
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun recyclerScrapsViewsAndFindsHoldersByPosition() {
        // The layout state reports 5 items in pre-layout, so positions 1 to 4 used below are in
        // range.
        val view = RecyclerView(RuntimeEnvironment.getApplication()).apply { k0 = LayoutState().apply { count = 5; preLayout = true } }
        val recycler = ViewRecycler(view)
        val delegate = AccessibilityDelegate()
        val scrapped = holder().apply { scrapContainer = recycler }
        view.o0 = AccessibilityHelper().apply { itemDelegate.originalDelegates[scrapped.itemView] = delegate }
        recycler.scrapView(scrapped.itemView)
        assertSame(scrapped, recycler.pool.heapFor(0).holders.single())
        // Scrapping the view puts its holder in heap 0 and gives the item view back its original
        // accessibility delegate.
        assertSame(delegate, scrapped.itemView.accessibilityDelegate)

        // Four holders at positions 1 to 4, each placed in a different place the lookup searches.
        val (changed, attached, cached, hidden) = List(4) { holder().apply { position = it + 1 } }
        recycler.queue = arrayListOf(changed)
        (recycler.logTag as ArrayList<ItemHolder>).add(attached)
        (recycler.workers as ArrayList<ItemHolder>).add(cached)
        view.addView(hidden.itemView)
        view.addView(View(view.context))
        // Setting bit 0 and listing the view as hidden makes the first child a hidden view, which
        // the lookup can take back.
        ReflectionHelpers.getField<BitSet>(view.q.p, "bits").set(0)
        (view.q.q_2 as ArrayList<View>).add(hidden.itemView)
        // Each position is found in its own place: the changed queue, the logTag list, the cache
        // and the hidden child, in that order.
        assertEquals(listOf(changed, attached, cached, hidden), (1..4).map { recycler.tryGetViewHolder(it, 0) })
        assertSame(hidden, (recycler.logTag as List<*>).last())
        // Taking the hidden view moves its holder to the end of the logTag list and clears its
        // hidden bit.
        assertFalse((view.q.p as BitBucket).isSet(0))
    }
}
