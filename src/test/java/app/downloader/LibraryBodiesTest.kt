/*
 * Exercises DownloaderCoroutine by building it with different argument lists and invoking it
 * directly as a one-argument suspend function. Each check then reads a visible effect: a returned
 * value, values gathered by a collector, a channel message, a log line or a thrown error. The
 * time-based cases run inside runTest, so the coroutine's delays follow the virtual clock rather
 * than wall time. The activity and scheduler cases need Robolectric, so they use runBlocking and a
 * real activity built through Robolectric.
 */
package app.downloader

import android.os.Looper
import app.task.TaskContinuation
import app.task.TemplateContinuation
import com.unicornsonlsd.finamp.MainActivity
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class LibraryBodiesTest {
    /**
     * The unchecked cast lets each test pass an explicit receiver, or null by default, to a
     * coroutine whose declared type does not expose that call shape.
     */
    @Suppress("UNCHECKED_CAST")
    private suspend fun run(coroutine: DownloaderCoroutine, receiver: Any? = null) = (coroutine as suspend (Any?) -> Any?)(receiver)

    /**
     * Records every emitted value in arrival order, so a test can compare exactly what reached a
     * collector.
     */
    private class Collected : FlowCollector<Any?> {
        val values = mutableListOf<Any?>()
        override suspend fun emit(value: Any?) { values.add(value) }
    }

    @Test
    fun dataStoreAndFlowCases() = runTest {
        val target = x0.a_2()
        run(DownloaderCoroutine(flowOf(1, 2, 3), target, null, 0))
        // All three flow values arrive at the target in their original order.
        assertEquals(listOf(1, 2, 3), target.values)
        val api = e1.i_2()
        val migrations = listOf<suspend (e1.i_2) -> Unit>({ it.data.add("v1") }, { it.data.add("v2") })
        // The two lambdas append to the receiver's data list; the expected order "v1" then "v2"
        // shows they run in list order against the same receiver.
        run(DownloaderCoroutine(migrations, null, 1), api)
        assertEquals(listOf("v1", "v2"), api.data)
        val block: suspend (Any?) -> Any? = { "got $it" }
        // The block echoes its input, so "got d" shows the block received the wrapped "d" rather
        // than the e1.c_2 wrapper.
        assertEquals("got d", run(DownloaderCoroutine(block as Function2<Any?, kotlin.coroutines.Continuation<Any?>, Any?>, e1.c_2("d"), null)))
        val argument = m4.q(5)
        // Here the argument reaches the block as it is, so the expected text is built from the
        // argument's own string form.
        assertEquals("got $argument", run(DownloaderCoroutine(block, argument, null, 8)))
        // A Ref.ObjectRef holding "e" gives "got e", so the ref's element is passed on rather than
        // the ref.
        assertEquals("got e", run(DownloaderCoroutine(block, Ref.ObjectRef<String>().also { it.element = "e" }, null, 9)))
        val store = e1.d0_2()
        val scope = e1.p0_2("store")
        run(DownloaderCoroutine(store, null, 3), scope)
        // Afterwards the store holds exactly the scope passed as receiver.
        assertEquals(scope, store.scope)

        val collected = Collected()
        run(DownloaderCoroutine(collected, null, 14), "single")
        run(DownloaderCoroutine(q9.e_2(flowOf("up")), null, 13), collected)
        // The produce block passes its own ProducerScope as receiver, so a value sent inside the
        // coroutine is what the outer receive returns.
        val produced = produce<Any?> { run(DownloaderCoroutine(q9.d_2 { send("fromChannel") }, null, 12), this) }
        assertEquals("fromChannel", produced.receive())
        // "single" comes first because that run finished before the flow-based run fed "up" into
        // the same collector.
        assertEquals(listOf("single", "up"), collected.values)
    }

    @Test
    fun actorHandsQueuedMessagesToConsumer() = runTest {
        val collected = Collected()
        // An unlimited channel accepts all three sends immediately, so the messages are queued
        // before the actor starts.
        val channel = Channel<Any?>(Channel.UNLIMITED).apply { send("a"); send("b"); send("c") }
        val actor = a6.c_2(this, DownloaderCoroutine(collected, null, 14), channel, a1.j(AtomicInteger(3)))
        run(DownloaderCoroutine(actor, null, 4))
        // With a counter of 3 the three queued messages reach the collector in the order they were
        // sent.
        assertEquals(listOf("a", "b", "c"), collected.values)
        val empty = a6.c_2(this, null, channel, a1.j(AtomicInteger(0)))
        // With a counter of 0 the run fails with "Check failed.", the default message of Kotlin's
        // check(false).
        assertEquals("Check failed.", runCatching { run(DownloaderCoroutine(empty, null, 4)) }.exceptionOrNull()?.message)
    }

    @Test
    fun trackerAndConstraintCases() = runTest {
        val finished = AtomicInteger()
        run(DownloaderCoroutine(k4.j0_2(), a9.a_2 { finished.incrementAndGet() }, null, 7))
        assertTrue(runCatching { run(DownloaderCoroutine("no tracker", a9.a_2 { finished.incrementAndGet() }, null, 7)) }.isFailure)
        // The counter totals 2 after both calls, so the callback still ran even though the second
        // call failed.
        assertEquals(2, finished.get())

        val notMet = produce<Any?>(capacity = 1) { run(DownloaderCoroutine(null, this, null, 10)) }
        // Moving the virtual clock to 1001 ms, just past a 1000 ms limit, makes the wait end, so
        // the receive below does not suspend forever.
        advanceTimeBy(1001)
        assertEquals(p5.b_2(7), notMet.receive())
        assertTrue(ShadowLog.getLogsForTag(p5.l_2.a).any { it.msg.contains("after 1000 ms") })

        val starts = AtomicInteger()
        val controller = q5.b_2(object : q5.b_2.Tracker("met") { override fun c() { starts.incrementAndGet() } })
        val first = produce<Any?>(capacity = 1) { run(DownloaderCoroutine(controller, null, 11), this) }
        val second = produce<Any?>(capacity = 1) { run(DownloaderCoroutine(controller, null, 11), this) }
        assertEquals("met", first.receive())
        assertEquals("met", second.receive())
        // Both subscribers receive "met", but the tracker's c() is counted once, so both share one
        // started tracker.
        assertEquals(1, starts.get())
        first.cancel()
        second.cancel()
        // Running the scheduler until idle lets both cancellations finish before the controller's
        // a.d collection is checked for emptiness.
        testScheduler.advanceUntilIdle()
        assertTrue(controller.a.d.isEmpty())
    }

    @Test
    fun continuationKinds() = runTest {
        assertEquals(false, TaskContinuation(1, e1.o0_2()).run())
        assertEquals(true, TaskContinuation(1, "other").run())
        TaskContinuation(2, t5.p_2("network")).run()
        assertTrue(ShadowLog.getLogsForTag(w5.g_2.a).any { it.msg == "Constraints changed for p_2(name=network)" })
        assertEquals("result", TemplateContinuation(1, null, null, "result", emptyList<Any>(), null).run())
        // A non-empty list makes the run throw ClassCastException, while an empty list returns the
        // given value unchanged.
        assertTrue(runCatching { TemplateContinuation(1, null, null, "result", listOf("x"), null).run() }.exceptionOrNull() is ClassCastException)
    }

    @Test
    fun activityBlocksAndDownloaderWork() {
        // setup() drives the activity through its lifecycle, so the coroutine cases below get a
        // fully created activity.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(Unit, runBlocking { run(DownloaderCoroutine(activity, b7.k_2(1), null, 5)) })
        assertEquals(Unit, runBlocking { run(DownloaderCoroutine(activity, listOf(1), null, 6)) })
        val scheduler = m5.t_2.i0(activity)
        val ours = object : m5.t_2.Work(activity) { override suspend fun doWork() {} }
        scheduler.enqueue(ours, setOf("BackgroundDownloader"), false)
        // This second work item has a different tag, so it must not appear in the lookup result.
        scheduler.enqueue(object : m5.t_2.Work(activity) { override suspend fun doWork() {} }, setOf("other"), false)
        @Suppress("UNCHECKED_CAST")
        val infos = runBlocking { TaskContinuation(3, scheduler).run() } as List<m5.t_2.WorkInfo>
        // Only the work tagged "BackgroundDownloader" comes back, so the lookup filters by that
        // tag.
        assertEquals(listOf(ours), infos.map { it.work })
        // Runs anything these calls posted to the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
