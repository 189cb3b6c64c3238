// SuspendLambda is internal to the standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_SUPER_CLASS")

package app.downloader

import android.app.job.JobParameters
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import backgrounddownloader.BackgroundDownloaderPlugin
import backgrounddownloader.BatchTracker
import backgrounddownloader.CallbackMessage
import backgrounddownloader.Chunk
import backgrounddownloader.HoldingQueue
import backgrounddownloader.MessageQueues
import backgrounddownloader.ParallelDownload
import backgrounddownloader.ReEnqueue
import backgrounddownloader.RequireWiFiChange
import backgrounddownloader.Task
import backgrounddownloader.TaskBatch
import backgrounddownloader.TaskException
import backgrounddownloader.TaskHelper
import backgrounddownloader.TaskRunner
import backgrounddownloader.TaskStatus
import backgrounddownloader.TaskWorker
import backgrounddownloader.WiFiChangeCoroutine
import backgrounddownloader.WiFiMonitor
import com.unicornsonlsd.finamp.MainActivity
import io.flutter.plugin.common.MethodCall
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.write
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelIterator
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import storage.keyTaskMap

/**
 * Several suspend blocks in one class: [caseId] selects the block, [resumeLabel] is the
 * state of the running block, [first] and [second] hold captured values and state kept across suspensions.
 */
class DownloaderCoroutine : SuspendLambda, Function2<Any?, Continuation<Any?>, Any?> {
    /**
     * Label 0 means a fresh start. Each suspension point stores its own label before the
     * suspending call, so that invokeSuspend can continue at the matching spot on resume. A label
     * that the current case does not handle makes it throw IllegalStateException.
     */
    var resumeLabel: Int = 0
    /**
     * Fixed at construction. create passes the same number on to the new instance, so every copy
     * runs the same block of invokeSuspend.
     */
    val caseId: Int
    /**
     * Holds a captured value on a fresh start. While the coroutine is suspended it holds whatever
     * the resume path must restore, such as a channel iterator, a scope or saved JSON. Several
     * cases set it to null before a suspension whose resume path does not read it.
     */
    var first: Any? = null
    /**
     * Holds the second captured value. In the looping cases it also holds the element being worked
     * on during a suspension, such as the current WiFi change, re-enqueue request or task id.
     */
    var second: Any? = null

    /**
     * Used by create for cases 20, 21, 26 and 27 with arity 2. first and second start as null
     * here; case 21 sets second right after construction.
     */
    constructor(arity: Int, completion: Continuation<Any?>?, caseId: Int) : super(arity, completion) {
        this.caseId = caseId
    }

    /**
     * Pins caseId to 2. invokeSuspend case 2 later casts first back to a Function2 and reads b
     * from second, so both must be of these types.
     */
    constructor(block: Function2<Any?, Continuation<Any?>, Any?>, data: e1.c_2, completion: Continuation<Any?>?) : super(2, completion) {
        caseId = 2
        first = block
        second = data
    }

    /**
     * Used for cases that copy both captured values unchanged from the template instance into the
     * running instance.
     */
    constructor(first: Any?, second: Any?, completion: Continuation<Any?>?, caseId: Int) : super(2, completion) {
        this.caseId = caseId
        this.first = first
        this.second = second
    }

    /**
     * Keeps only second. create then sets first from invoke's value for cases 1, 3, 11, 12, 13, 14
     * and 19, and leaves it null for cases 4, 15 and 17.
     */
    constructor(second: Any?, completion: Continuation<Any?>?, caseId: Int) : super(2, completion) {
        this.caseId = caseId
        this.second = second
    }

    // Runs a suspending call with this coroutine as its continuation; returns its result or COROUTINE_SUSPENDED.
    private fun callSuspending(block: suspend () -> Any?): Any? =
        block.startCoroutineUninterceptedOrReturn(this)

    // Forwards the changes to be required of the WiFi state; on success re-enqueues in the monitor's scope.
    private fun processWiFiRequirementChanges(result: Result<Any?>): Any? {
        // Assigned exactly once on each resume path: fresh from the channel at label 0, or
        // restored from first at labels 1 to 3.
        val iterator: ChannelIterator<*>
        lateinit var change: RequireWiFiChange
        var error: Exception? = null
        var value: Any? = null
        var step = 0
        // Resume dispatch. Each label restores the state saved before its suspension and picks the
        // step that follows it. At label 3, a failure delivered by execute's resume is turned into
        // step 0, so it is handled exactly like an exception thrown synchronously from execute.
        when (resumeLabel) {
            0 -> {
                // On a fresh start this rethrows any failure passed in, before the channel is
                // touched.
                result.getOrThrow()
                // The loop below runs for as long as the requireWiFiChanges channel stays open,
                // one change at a time.
                iterator = WiFiMonitor.requireWiFiChanges.iterator()
                step = 1
            }
            1 -> {
                iterator = first as ChannelIterator<*>
                value = result.getOrThrow()
                step = 2
            }
            2 -> {
                change = second as RequireWiFiChange
                iterator = first as ChannelIterator<*>
                result.getOrThrow()
                step = 3
            }
            3 -> {
                iterator = first as ChannelIterator<*>
                try {
                    value = result.getOrThrow()
                    step = 4
                } catch (e: Exception) {
                    error = e
                    step = 0
                }
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // Steps: 0 logs an error and releases the mutex, 1 waits for the next change, 2 takes the
        // change and locks the mutex, 3 runs execute, and 4 or any other value acts on execute's
        // Boolean result.
        while (true) {
            when (step) {
                0 -> {
                    // error comes from execute, from the Boolean handling in the last step, or
                    // from a failed resume at label 3.
                    Log.e("BackgroundDownloader", "Exception during requireWiFiChange execution: $error")
                    val mutex = WiFiMonitor.mutex
                    // isLocked is checked first, and the IllegalStateException that Mutex.unlock
                    // throws when the mutex is not locked is swallowed. The error path therefore
                    // never fails, whether or not this loop still holds the lock.
                    if (mutex.isLocked) {
                        try {
                            mutex.unlock(null)
                        } catch (e: IllegalStateException) {
                            // already unlocked
                        }
                    }
                    // After an error the loop goes on with the next change instead of ending, so
                    // one failing change does not stop later changes from being handled.
                    step = 1
                }
                1 -> {
                    first = iterator
                    second = null
                    resumeLabel = 1
                    // hasNext suspends until an element arrives or the channel is closed. The
                    // iterator is saved in first so that the resume at label 1 can continue with
                    // it.
                    value = callSuspending { iterator.hasNext() }
                    if (value === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                    step = 2
                }
                2 -> {
                    // false means the channel is closed and drained, so the coroutine completes
                    // normally with Unit.
                    if (!(value as Boolean)) {
                        return Unit
                    }
                    change = iterator.next() as RequireWiFiChange
                    val mutex = WiFiMonitor.mutex
                    first = iterator
                    second = change
                    resumeLabel = 2
                    // lock() suspends while another holder has the mutex. change is saved in
                    // second because the resume at label 2 must restore it before running execute.
                    if (callSuspending { mutex.lock() } === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                    step = 3
                }
                3 -> {
                    // Copied into a val so that the suspending lambda captures a fixed reference
                    // instead of the lateinit local.
                    val current = change
                    try {
                        first = iterator
                        second = null
                        resumeLabel = 3
                        // An exception that execute throws before it suspends comes out of
                        // callSuspending and is caught just below. An exception after a suspension
                        // arrives through result at label 3.
                        value = callSuspending { current.execute() }
                    } catch (e: Exception) {
                        error = e
                        step = 0
                        // Skips straight to the error handler in the same loop without suspending.
                        continue
                    }
                    if (value === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                    step = 4
                }
                else -> {
                    try {
                        // A non-Boolean result makes this cast throw ClassCastException, which the
                        // catch below routes to step 0.
                        val satisfied = value as Boolean
                        // An unsatisfied change releases the mutex right away, so the next change
                        // can lock it. If the mutex is already unlocked, control falls through to
                        // step 1 with nothing done.
                        if (!satisfied) {
                            val mutex = WiFiMonitor.mutex
                            if (mutex.isLocked) {
                                mutex.unlock(null)
                                step = 1
                                continue
                            }
                        }
                        if (satisfied) {
                            // A satisfied change leaves the mutex locked. In this class the mutex
                            // is later released by the error path or by a null request in the
                            // re-enqueue loop of the last case. The launch runs in
                            // WiFiMonitor.scope, so this loop does not wait for it and moves on at
                            // once.
                            WiFiMonitor.scope.launch(block = WiFiChangeCoroutine(2, null) as suspend CoroutineScope.() -> Unit)
                        }
                        step = 1
                    } catch (e: Exception) {
                        error = e
                        step = 0
                    }
                }
            }
        }
    }

    /**
     * The receiver acts as a template. A new instance carries its captured values plus the
     * parameter, and starts at label 0 with a successful Unit, so the template's own labels are
     * never advanced.
     */
    override fun invoke(value: Any?, completion: Continuation<Any?>): Any? {
        return (create(value, completion) as DownloaderCoroutine).invokeSuspend(Result.success(Unit))
    }

    /**
     * The value argument is invoke's parameter. Cases 1, 3, 11, 12, 13, 14 and 19 store it in
     * first, case 21 stores it in second, and every other case ignores it. For example, case 19
     * invoked with a CoroutineScope yields a copy whose second is the captured ParallelDownload
     * and whose first is that scope, which invokeSuspend reads back with first as CoroutineScope.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = completion as Continuation<Any?>
        val coroutine = when (caseId) {
            0 -> DownloaderCoroutine(first, second, continuation, 0)
            1 -> DownloaderCoroutine(second, continuation, 1).also { it.first = value }
            2 -> DownloaderCoroutine(first as Function2<Any?, Continuation<Any?>, Any?>, second as e1.c_2, continuation)
            3 -> DownloaderCoroutine(second, continuation, 3).also { it.first = value }
            4 -> DownloaderCoroutine(second, continuation, 4)
            5 -> DownloaderCoroutine(first, second, continuation, 5)
            6 -> DownloaderCoroutine(first, second, continuation, 6)
            7 -> DownloaderCoroutine(first, second, continuation, 7)
            8 -> DownloaderCoroutine(first, second, continuation, 8)
            9 -> DownloaderCoroutine(first, second, continuation, 9)
            10 -> DownloaderCoroutine(first, second, continuation, 10)
            11 -> DownloaderCoroutine(second, continuation, 11).also { it.first = value }
            12 -> DownloaderCoroutine(second, continuation, 12).also { it.first = value }
            13 -> DownloaderCoroutine(second, continuation, 13).also { it.first = value }
            14 -> DownloaderCoroutine(second, continuation, 14).also { it.first = value }
            15 -> DownloaderCoroutine(second, continuation, 15)
            16 -> DownloaderCoroutine(first, second, continuation, 16)
            17 -> DownloaderCoroutine(second, continuation, 17)
            18 -> DownloaderCoroutine(first, second, continuation, 18)
            19 -> DownloaderCoroutine(second, continuation, 19).also { it.first = value }
            20 -> DownloaderCoroutine(2, continuation, 20)
            21 -> DownloaderCoroutine(2, continuation, 21).also { it.second = value }
            22 -> DownloaderCoroutine(first, second, continuation, 22)
            23 -> DownloaderCoroutine(first, second, continuation, 23)
            24 -> DownloaderCoroutine(first, second, continuation, 24)
            25 -> DownloaderCoroutine(first, second, continuation, 25)
            26 -> DownloaderCoroutine(2, continuation, 26)
            else -> DownloaderCoroutine(2, continuation, 27)
        }
        // The cast only fits the return type; the instance runs whatever result type its case
        // produces.
        return coroutine as Continuation<Unit>
    }

    /**
     * Most cases have a single suspension point. Label 0 makes one call and returns
     * COROUTINE_SUSPENDED if that call suspends; otherwise it falls through to the same ending as
     * label 1, whose only job is to rethrow a failure from the call.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (caseId) {
            0 -> {
                when (resumeLabel) {
                    0 -> {
                        result.getOrThrow()
                        val flow = first as Flow<Any?>
                        // The collector is built from second with the ForwardingCollector variant
                        // 0. The flow is collected fully, so this case ends only when the flow
                        // completes or fails.
                        val collector = ForwardingCollector(second as x0.a_2, 0)
                        resumeLabel = 1
                        if (callSuspending { flow.collect(collector) } === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    // Rethrows a failure from collect, so the flow's exception becomes this
                    // coroutine's failure.
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            1 -> {
                when (resumeLabel) {
                    0 -> {
                        result.getOrThrow()
                        val api = first as e1.i_2
                        val migrations = second as List<*>
                        resumeLabel = 1
                        // Only completion or failure of the call matters here; its return value is
                        // discarded and the case ends with Unit.
                        if (callSuspending { a.a_2.b(migrations, api) } === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            2 -> {
                when (resumeLabel) {
                    0 -> {
                        result.getOrThrow()
                        val transform = first as Function2<Any?, Continuation<Any?>, Any?>
                        val data = (second as e1.c_2).b
                        resumeLabel = 1
                        // The transform's own return value is passed straight through. If the
                        // transform suspends, its COROUTINE_SUSPENDED goes back to the caller, and
                        // the resume at label 1 returns its final value, so this coroutine's
                        // result is the transform's result and not Unit.
                        return transform.invoke(data, this)
                    }
                    1 -> return result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }
            3 -> {
                when (resumeLabel) {
                    0 -> {
                        result.getOrThrow()
                        val scope = first as e1.p0_2
                        val store = second as e1.d0_2
                        resumeLabel = 1
                        // The captured store and the scope received through invoke are passed on,
                        // and the result is discarded.
                        if (callSuspending { e1.d0_2.b(store, scope) } === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            4 -> {
                // Hands queued messages to the consumer until no message remains
                val actor = second as a6.c_2
                var consumer: DownloaderCoroutine? = null
                var message: Any? = null
                var step: Int
                when (resumeLabel) {
                    0 -> {
                        result.getOrThrow()
                        // Precondition: the counter must already be positive. Each handled message
                        // decrements it, and the loop ends when it reaches zero, so whoever starts
                        // this loop must have counted at least one message.
                        if (((actor.q_2 as a1.j).o as AtomicInteger).get() <= 0) {
                            throw IllegalStateException("Check failed.")
                        }
                        step = 0
                    }
                    1 -> {
                        consumer = first as DownloaderCoroutine
                        message = result.getOrThrow()
                        step = 1
                    }
                    2 -> {
                        result.getOrThrow()
                        step = 2
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                while (true) {
                    when (step) {
                        0 -> {
                            (actor.n as CoroutineScope).coroutineContext.ensureActive()
                            consumer = actor.o as DownloaderCoroutine
                            val queue = actor.p as Channel<*>
                            first = consumer
                            resumeLabel = 1
                            // receive suspends until a message is available. The consumer is saved
                            // in first, so the resume at label 1 can hand it the message.
                            message = callSuspending { queue.receive() }
                            if (message === COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED
                            }
                            step = 1
                        }
                        1 -> {
                            first = null
                            resumeLabel = 2
                            // The consumer is itself a DownloaderCoroutine template, so each
                            // message runs in a fresh instance created through invoke. This loop
                            // waits for that instance to finish before taking the next message.
                            if (consumer!!.invoke(message, this) === COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED
                            }
                            step = 2
                        }
                        else -> {
                            // For example, a counter at 3 lets three messages through (3 to 2, 2
                            // to 1, then 1 to 0), and the loop returns after the third unless more
                            // messages were counted in the meantime.
                            if (((actor.q_2 as a1.j).o as AtomicInteger).decrementAndGet() == 0) {
                                return Unit
                            }
                            step = 0
                        }
                    }
                }
            }
            5 -> {
                when (resumeLabel) {
                    0 -> {
                        result.getOrThrow()
                        // The block is built from the captured activity and value with variant 2,
                        // then run on Dispatchers.IO. withContext returns to the caller's
                        // dispatcher once the block completes.
                        val block = androidx.lifecycle.o_2(first as MainActivity, second as b7.k_2, null, 2)
                        resumeLabel = 1
                        if (callSuspending { withContext(Dispatchers.IO, block as suspend CoroutineScope.() -> Any?) } === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            6 -> {
                when (resumeLabel) {
                    0 -> {
                        result.getOrThrow()
                        // Same pattern as case 5, but with the captured list and variant 3.
                        val block = androidx.lifecycle.o_2(first as MainActivity, second as List<*>, null, 3)
                        resumeLabel = 1
                        if (callSuspending { withContext(Dispatchers.IO, block as suspend CoroutineScope.() -> Any?) } === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            7 -> {
                // The finishing callback runs on completion and on failure
                val onFinished = second as a9.a_2
                var tables: Any? = null
                when (resumeLabel) {
                    0 -> {
                        result.getOrThrow()
                        try {
                            val tracker = first as k4.j0_2
                            resumeLabel = 1
                            // The captured tracker is passed to the static call. Its result is
                            // checked below only by type.
                            tables = callSuspending { k4.j0_2.b(tracker) }
                            if (tables === COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED
                            }
                        } catch (e: Throwable) {
                            onFinished.b()
                            throw e
                        }
                    }
                    1 -> {
                        try {
                            tables = result.getOrThrow()
                        } catch (e: Throwable) {
                            onFinished.b()
                            throw e
                        }
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                try {
                    // The Set cast is the only use of the result. A result of any other type
                    // throws inside the try and still reaches onFinished.b() before the error
                    // propagates.
                    tables as Set<*>
                } catch (e: Throwable) {
                    onFinished.b()
                    throw e
                }
                onFinished.b()
                return Unit
            }
            8 -> {
                when (resumeLabel) {
                    0 -> {
                        result.getOrThrow()
                        val block = first as Function2<Any?, Continuation<Any?>, Any?>
                        val argument = second as m4.q
                        resumeLabel = 1
                        // Like case 2, the block's own result, or its suspension, becomes this
                        // coroutine's result.
                        return block.invoke(argument, this)
                    }
                    1 -> return result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }
            9 -> {
                when (resumeLabel) {
                    0 -> {
                        result.getOrThrow()
                        val block = first as Function2<Any?, Continuation<Any?>, Any?>
                        // The ref's element is read when this instance starts, so a value stored
                        // into the ref after the template was created is the one that gets passed.
                        val element = (second as Ref.ObjectRef<*>).element
                        resumeLabel = 1
                        return block.invoke(element, this)
                    }
                    1 -> return result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }
            10 -> {
                when (resumeLabel) {
                    0 -> {
                        result.getOrThrow()
                        resumeLabel = 1
                        // This acts as a timeout. If the coroutine is cancelled during the delay,
                        // the resume at label 1 throws and neither the log nor the send below
                        // happens.
                        if (callSuspending { delay(1000L) } === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                l5.v_2.e().a(
                    p5.l_2.a,
                    "NetworkRequestConstraintController didn't receive neither onCapabilitiesChanged/onLost callback, sending `ConstraintsNotMet` after 1000 ms"
                )
                val producer = second as ProducerScope<Any?>
                // Wraps the Android JobParameters stop reason for lost connectivity as the value
                // reported to the producer.
                val state = p5.b_2(JobParameters.STOP_REASON_CONSTRAINT_CONNECTIVITY)
                // trySend never suspends. If the channel is closed or cannot take the value, the
                // failed result is ignored and the case still ends with Unit.
                producer.trySend(state)
                return Unit
            }
            11 -> {
                when (resumeLabel) {
                    0 -> {
                        result.getOrThrow()
                        val producer = first as ProducerScope<Any?>
                        val controller = second as q5.b_2
                        // The listener ties the captured controller to this producer channel.
                        val listener = q5.a_2(controller, producer)
                        val tracker = controller.a
                        // Registration runs under the lock held in tracker.c, so concurrent
                        // registrations cannot both see a set of size 1.
                        synchronized(tracker.c) {
                            // If add returns false because the listener is already present, the
                            // setup and the immediate call with tracker.e are both skipped.
                            if (tracker.d.add(listener)) {
                                // The first listener starts the tracking
                                if (tracker.d.size == 1) {
                                    tracker.e = tracker.a()
                                    l5.v_2.e().a(r5.f_2.a, tracker.javaClass.simpleName + ": initial state = " + tracker.e)
                                    tracker.c()
                                }
                                // Each newly added listener gets the current value at once,
                                // without waiting for a change.
                                listener.a(tracker.e)
                            }
                        }
                        // The removal callback is built from the same controller and listener.
                        // awaitClose suspends until the producer channel is closed or its scope is
                        // cancelled, then runs the callback, so the listener is removed when
                        // collection stops.
                        val removeListener = ba.l_2(second as q5.b_2, 3, listener)
                        resumeLabel = 1
                        if (callSuspending { producer.awaitClose(removeListener as () -> Unit) } === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            12 -> {
                when (resumeLabel) {
                    0 -> {
                        result.getOrThrow()
                        val producer = first as ProducerScope<Any?>
                        val channelFlow = second as q9.d_2
                        resumeLabel = 1
                        // The producer scope that invoke received is handed to the captured
                        // object. This case ends when that call returns.
                        if (callSuspending { channelFlow.c(producer) } === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            13 -> {
                when (resumeLabel) {
                    0 -> {
                        result.getOrThrow()
                        val collector = first as FlowCollector<Any?>
                        val operator = second as q9.e_2
                        resumeLabel = 1
                        // Collects the inner flow q of the captured operator into the collector
                        // that invoke received, forwarding every element.
                        if (callSuspending { operator.q.collect(collector) } === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            14 -> {
                when (resumeLabel) {
                    0 -> {
                        result.getOrThrow()
                        val value = first
                        val collector = second as FlowCollector<Any?>
                        resumeLabel = 1
                        // Emits the single captured value once. Emit may suspend while the
                        // collector is busy.
                        if (callSuspending { collector.emit(value) } === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            15 -> {
                // Passes a chunk's status update to its parallel download
                lateinit var error: Exception
                val exceptionJson: String?
                when (resumeLabel) {
                    0 -> {
                        result.getOrThrow()
                        // Expected argument layout: 0 is the parent task id, 1 is the chunk task
                        // id, 2 is the status ordinal, 3 is exception JSON or null, and 4 is the
                        // response body or null. A cast that fails on these first four reads
                        // happens before the try.
                        val args = (second as MethodCall).arguments as List<*>
                        val parentTaskId = args[0] as String
                        val chunkTaskId = args[1] as String
                        val statusOrdinal = args[2] as Int
                        exceptionJson = args[3] as String?
                        try {
                            val exception = if (exceptionJson != null) {
                                // A malformed JSON string throws here and is logged below instead
                                // of reaching the caller.
                                Json.decodeFromString(TaskException.serializer(), exceptionJson)
                            } else {
                                null
                            }
                            val responseBody = args[4] as String?
                            val parallel = BackgroundDownloaderPlugin.parallelDownloads[parentTaskId]
                            if (parallel != null) {
                                // An ordinal outside the TaskStatus entries throws
                                // IndexOutOfBoundsException, which the catch logs. For example,
                                // ordinal 99 is logged rather than applied.
                                val status = TaskStatus.entries[statusOrdinal]
                                // The JSON is saved so that the log at the end can still print it
                                // after a suspension.
                                first = exceptionJson
                                resumeLabel = 1
                                if (callSuspending { parallel.updateChunkStatus(chunkTaskId, status, exception, responseBody) } === COROUTINE_SUSPENDED) {
                                    return COROUTINE_SUSPENDED
                                }
                            }
                            // Every path of this case returns null, so a caller learns nothing
                            // about success; failures appear only in the log.
                            return null
                        } catch (e: Exception) {
                            error = e
                        }
                    }
                    1 -> {
                        exceptionJson = first as String?
                        try {
                            result.getOrThrow()
                            return null
                        } catch (e: Exception) {
                            error = e
                        }
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // error is set on both paths that reach here, from the try at label 0 or from the
                // failed resume at label 1.
                Log.w("BackgroundDownloader", "Exception $error")
                Log.w("BackgroundDownloader", "exceptionJson = $exceptionJson")
                error.printStackTrace()
                return null
            }
            16 -> {
                // Drops the stored task map when no work is left
                val workInfos: Any?
                when (resumeLabel) {
                    0 -> {
                        result.getOrThrow()
                        val context = (first as BackgroundDownloaderPlugin).applicationContext
                        val workManager = m5.t_2.i0(context)
                        // The block built from the WorkManager instance runs on Dispatchers.IO,
                        // and its result is read below as a list.
                        val block = c7.UnfinishedWork(workManager, null, 3)
                        resumeLabel = 1
                        workInfos = callSuspending { withContext(Dispatchers.IO, block as suspend CoroutineScope.() -> Any?) }
                        if (workInfos === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> workInfos = result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // The stored task map is removed only when the list is empty. Any remaining entry
                // keeps it.
                if ((workInfos as List<*>).isEmpty()) {
                    val prefs = second as SharedPreferences
                    // prefsLock's write lock excludes other holders of the same lock while the key
                    // is removed. apply() writes the edit to disk asynchronously.
                    BackgroundDownloaderPlugin.prefsLock.write {
                        prefs.edit().remove(keyTaskMap).apply()
                    }
                }
                return Unit
            }
            17 -> {
                val holdingQueue = second as HoldingQueue
                val iterator: ChannelIterator<*>
                var hasNext: Any? = null
                var step: Int
                when (resumeLabel) {
                    0 -> {
                        result.getOrThrow()
                        // Tasks are taken from taskChannel one at a time.
                        iterator = holdingQueue.taskChannel.iterator()
                        step = 0
                    }
                    1 -> {
                        iterator = first as ChannelIterator<*>
                        hasNext = result.getOrThrow()
                        step = 1
                    }
                    2 -> {
                        iterator = first as ChannelIterator<*>
                        result.getOrThrow()
                        step = 0
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                while (true) {
                    if (step != 0) {
                        if (hasNext as Boolean) {
                            val task = iterator.next() as Task
                            first = iterator
                            resumeLabel = 2
                            // hasNext is not called again until handle completes, so tasks are
                            // handled strictly in channel order, one after another.
                            if (callSuspending { HoldingQueue.handle(holdingQueue, task) } === COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED
                            }
                            step = 0
                        } else {
                            // A closed and drained channel ends the loop.
                            return Unit
                        }
                    } else {
                        first = iterator
                        resumeLabel = 1
                        hasNext = callSuspending { iterator.hasNext() }
                        if (hasNext === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                        step = 1
                    }
                }
            }
            18 -> {
                when (resumeLabel) {
                    0 -> {
                        result.getOrThrow()
                        resumeLabel = 1
                        // The batch is checked only after 5 s. The ref's element is read after the
                        // delay, so a batch stored into the ref during that time is the one
                        // checked.
                        if (callSuspending { delay(5000L) } === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                val batch = (first as Ref.ObjectRef<*>).element as TaskBatch
                // For example, a batch of 3 tasks with 2 completed stays tracked; with 3 completed
                // it is removed under the id held in second.
                if (batch.completedCount() == batch.tasks.size) {
                    BatchTracker.batches.remove(second as String)
                }
                return Unit
            }
            19 -> {
                // Watches a parallel download for a stop or a pause request
                val parallel = second as ParallelDownload
                val worker = parallel.worker
                when (resumeLabel) {
                    // Label 1 follows the cancellation of the chunks: the case ends without
                    // completing finalStatus.
                    1 -> {
                        result.getOrThrow()
                        return Unit
                    }
                    // Label 2 follows the pauseTasks send and falls through to send resumeData
                    // after the when.
                    2 -> result.getOrThrow()
                    3 -> {
                        result.getOrThrow()
                        parallel.finalStatus.complete(TaskStatus.paused)
                        return Unit
                    }
                    // Labels 0 and 4 both enter the polling loop: 0 on the first run, 4 after each
                    // 200 ms delay.
                    0, 4 -> {
                        val scope = first as CoroutineScope
                        result.getOrThrow()
                        while (true) {
                            // Once the scope is no longer active, polling ends without any message
                            // or status.
                            if (!scope.isActive) {
                                return Unit
                            }
                            // A stopped worker makes this case cancel the chunks. NonCancellable
                            // lets that block run to completion even if this coroutine is being
                            // cancelled.
                            if (worker.isStopped) {
                                val block = k4.CancelChunks(parallel, null, 7)
                                first = null
                                resumeLabel = 1
                                if (callSuspending { withContext(NonCancellable, block as suspend CoroutineScope.() -> Any?) } === COROUTINE_SUSPENDED) {
                                    return COROUTINE_SUSPENDED
                                }
                                return Unit
                            }
                            // remove returns true only while a pause request for this task id is
                            // pending. Removing it consumes the request, so each request is acted
                            // on once.
                            if (BackgroundDownloaderPlugin.pauseRequests.remove(worker.task.taskId)) {
                                first = null
                                resumeLabel = 2
                                val task = worker.task
                                // The pauseTasks message carries the chunks' tasks, serialized as
                                // a JSON list with the Task serializer.
                                val tasks = parallel.chunks.map { it.task }
                                val json = Json.encodeToString(ListSerializer(Task.serializer()), tasks)
                                val message = CallbackMessage(task, "pauseTasks", json, null)
                                if (callSuspending { MessageQueues.messages.send(message) } === COROUTINE_SUSPENDED) {
                                    return COROUTINE_SUSPENDED
                                }
                                // After pauseTasks is queued, the loop is left so that resumeData
                                // is sent next.
                                break
                            }
                            first = scope
                            resumeLabel = 4
                            // Polls every 200 ms. A stop or pause that arrives just after a check
                            // is noticed on the next round, about 200 ms later.
                            if (callSuspending { delay(200L) } === COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED
                            }
                        }
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                val task = worker.task
                // Unlike pauseTasks, resumeData carries the full chunk objects, serialized with
                // the Chunk serializer.
                val json = Json.encodeToString(ListSerializer(Chunk.serializer()), parallel.chunks)
                first = null
                resumeLabel = 3
                val message = CallbackMessage(task, "resumeData", json, null)
                if (callSuspending { MessageQueues.messages.send(message) } === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
                // finalStatus becomes paused only after both messages are queued. Label 3 does the
                // same when the send had suspended.
                parallel.finalStatus.complete(TaskStatus.paused)
                return Unit
            }
            20 -> {
                // Clears a finished task's entries, at least 2 s after the last update
                val iterator: ChannelIterator<*>
                var hasNext: Any? = null
                lateinit var taskId: String
                var step: Int
                when (resumeLabel) {
                    0 -> {
                        result.getOrThrow()
                        // Task ids arrive on finishedTaskIds and are processed one at a time.
                        iterator = MessageQueues.finishedTaskIds.iterator()
                        step = 0
                    }
                    1 -> {
                        iterator = first as ChannelIterator<*>
                        hasNext = result.getOrThrow()
                        step = 1
                    }
                    2 -> {
                        taskId = second as String
                        iterator = first as ChannelIterator<*>
                        result.getOrThrow()
                        step = 2
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                while (true) {
                    when (step) {
                        0 -> {
                            first = iterator
                            second = null
                            resumeLabel = 1
                            hasNext = callSuspending { iterator.hasNext() }
                            if (hasNext === COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED
                            }
                            step = 1
                        }
                        1 -> {
                            if (!(hasNext as Boolean)) {
                                return Unit
                            }
                            taskId = iterator.next() as String
                            // For example, if the last update was 500 ms ago, the loop waits 1500
                            // ms before clearing; if it was 2500 ms ago, it clears at once.
                            val elapsed = System.currentTimeMillis() - MessageQueues.lastUpdateTime
                            if (elapsed < 2000L) {
                                first = iterator
                                // The task id is saved in second, so the resume at label 2 can
                                // clear the right entries.
                                second = taskId
                                resumeLabel = 2
                                if (callSuspending { delay(2000L - elapsed) } === COROUTINE_SUSPENDED) {
                                    return COROUTINE_SUSPENDED
                                }
                            }
                            step = 2
                        }
                        else -> {
                            // All four per-task maps are cleared for this id. After that the loop
                            // waits for the next finished id.
                            BackgroundDownloaderPlugin.taskProgress.remove(taskId)
                            BackgroundDownloaderPlugin.taskProgressTimes.remove(taskId)
                            BackgroundDownloaderPlugin.taskNetworkSpeeds.remove(taskId)
                            BackgroundDownloaderPlugin.taskRemainingBytes.remove(taskId)
                            step = 0
                        }
                    }
                }
            }
            21 -> {
                // Posts each queued message on the main thread
                val scope = second as CoroutineScope
                val iterator: ChannelIterator<*>
                var hasNext: Any? = null
                var step: Int
                when (resumeLabel) {
                    0 -> {
                        result.getOrThrow()
                        // Runs until the messages channel is closed.
                        iterator = MessageQueues.messages.iterator()
                        step = 0
                    }
                    1 -> {
                        iterator = first as ChannelIterator<*>
                        hasNext = result.getOrThrow()
                        step = 1
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                while (true) {
                    if (step != 0) {
                        if (hasNext as Boolean) {
                            val message = iterator.next() as CallbackMessage
                            // Each message gets its own CompletableDeferred, which is passed to
                            // the launched block.
                            val reply = CompletableDeferred<Any?>()
                            // The launch runs on Dispatchers.Main in the captured scope. This loop
                            // does not wait for it and asks for the next message right away, so
                            // posting never holds up the queue.
                            scope.launch(Dispatchers.Main, block = e1.PostOnBackgroundChannel(message, reply, null, 15, false) as suspend CoroutineScope.() -> Unit)
                            step = 0
                            continue
                        }
                        return Unit
                    } else {
                        // Both the scope and the iterator are saved, because the resume at label 1
                        // reads scope from second and the iterator from first.
                        second = scope
                        first = iterator
                        resumeLabel = 1
                        hasNext = callSuspending { iterator.hasNext() }
                        if (hasNext === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                        step = 1
                    }
                }
            }
            22 -> {
                when (resumeLabel) {
                    0 -> {
                        result.getOrThrow()
                        val worker = (first as TaskRunner).worker
                        val task = second as Task
                        resumeLabel = 1
                        // Reports the running status for the captured task through the runner's
                        // worker before this case ends.
                        if (callSuspending { TaskWorker.updateStatus(worker, task, TaskStatus.running) } === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            23 -> {
                // Reports the final status; a failed task with retries left gets no status update
                val statusRef = second as Ref.ObjectRef<*>
                val runner = first as TaskRunner
                val worker = runner.worker
                // The labelled do-while(false) lets the resume at label 2 break past the status
                // update and go straight to the holding queue step.
                statusUpdate@ do {
                    when (resumeLabel) {
                        0 -> {
                            result.getOrThrow()
                            val status = statusRef.element as TaskStatus
                            resumeLabel = 1
                            if (callSuspending {
                                    // The final status is processed with the runner's stored
                                    // response data before any status update is sent.
                                    TaskRunner.processStatusUpdate(
                                        worker.task, status, runner.prefs, runner.taskException, runner.responseBody,
                                        runner.responseHeaders, runner.responseStatusCode, runner.mimeType, runner.charSet,
                                        worker.applicationContext
                                    )
                                } === COROUTINE_SUSPENDED
                            ) {
                                return COROUTINE_SUSPENDED
                            }
                        }
                        1 -> result.getOrThrow()
                        2 -> {
                            result.getOrThrow()
                            break@statusUpdate
                        }
                        3 -> {
                            result.getOrThrow()
                            return Unit
                        }
                        else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    // For example, failed with 2 retries remaining skips the update, failed with 0
                    // retries sends it, and any status other than failed always sends it.
                    if (statusRef.element != TaskStatus.failed || worker.task.retriesRemaining == 0) {
                        val task = worker.task
                        val status = statusRef.element as TaskStatus
                        resumeLabel = 2
                        if (callSuspending { TaskWorker.updateStatus(worker, task, status) } === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                } while (false)
                // A canceled task never notifies the holding queue. Any other status notifies it,
                // but only when a holding queue exists.
                if (statusRef.element != TaskStatus.canceled) {
                    val holdingQueue = BackgroundDownloaderPlugin.holdingQueue
                    if (holdingQueue != null) {
                        val task = worker.task
                        resumeLabel = 3
                        if (callSuspending { holdingQueue.taskFinished(task) } === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                }
                return Unit
            }
            24 -> {
                when (resumeLabel) {
                    0 -> {
                        result.getOrThrow()
                        val context = first as Context
                        val task = second as Task
                        resumeLabel = 1
                        // handleTask's result, or its suspension, is returned as this coroutine's
                        // result.
                        return callSuspending { TaskHelper.handleTask(context, task) }
                    }
                    1 -> return result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }
            25 -> {
                when (resumeLabel) {
                    0 -> {
                        result.getOrThrow()
                        val context = first as Context
                        // The ref's element is read when this instance starts, and that task is
                        // refreshed.
                        val task = (second as Ref.ObjectRef<*>).element as Task
                        resumeLabel = 1
                        return callSuspending { TaskHelper.refreshTask(context, task) }
                    }
                    1 -> return result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }
            // Case 26 runs the WiFi requirement loop defined above.
            26 -> return processWiFiRequirementChanges(result)
            else -> {
                // Runs the queued re-enqueue requests; a null request releases the WiFi mutex
                var reEnqueue: ReEnqueue? = null
                // Set only by a Throwable that is not an Exception. Such a failure leaves the
                // loop, releases the mutex if the last request taken was null, and is rethrown at
                // the end.
                lateinit var failure: Throwable
                reEnqueueLoop@ do {
                    val iterator: ChannelIterator<*>
                    var hasNext: Any? = null
                    var error: Exception? = null
                    var step = 0
                    // The resume at label 2 restores the request whose execute had suspended and
                    // turns its outcome into step 2 on success or step 3 on an Exception.
                    when (resumeLabel) {
                        0 -> {
                            result.getOrThrow()
                            iterator = WiFiMonitor.reEnqueueRequests.iterator()
                            step = 0
                        }
                        1 -> {
                            iterator = first as ChannelIterator<*>
                            hasNext = result.getOrThrow()
                            step = 1
                        }
                        2 -> {
                            reEnqueue = second as ReEnqueue?
                            iterator = first as ChannelIterator<*>
                            try {
                                // Nested catches: an Exception is logged and the loop continues,
                                // while any other Throwable ends the coroutine through failure.
                                try {
                                    result.getOrThrow()
                                    step = 2
                                } catch (e: Exception) {
                                    error = e
                                    step = 3
                                }
                            } catch (e: Throwable) {
                                failure = e
                                break@reEnqueueLoop
                            }
                        }
                        else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    while (true) {
                        when (step) {
                            0 -> {
                                first = iterator
                                second = null
                                resumeLabel = 1
                                hasNext = callSuspending { iterator.hasNext() }
                                if (hasNext === COROUTINE_SUSPENDED) {
                                    return COROUTINE_SUSPENDED
                                }
                                step = 1
                            }
                            1 -> {
                                if (!(hasNext as Boolean)) {
                                    return Unit
                                }
                                // A null element is allowed. It skips execute and leads straight
                                // to the mutex release below.
                                reEnqueue = iterator.next() as ReEnqueue?
                                step = 2
                                val current = reEnqueue
                                if (current != null) {
                                    try {
                                        try {
                                            first = iterator
                                            second = current
                                            resumeLabel = 2
                                            // The iterator and the request are saved before the
                                            // call, since the resume at label 2 needs both.
                                            if (callSuspending { current.execute(1000) } === COROUTINE_SUSPENDED) {
                                                return COROUTINE_SUSPENDED
                                            }
                                        } catch (e: Exception) {
                                            error = e
                                            step = 3
                                        }
                                    } catch (e: Throwable) {
                                        failure = e
                                        break@reEnqueueLoop
                                    }
                                }
                            }
                            else -> {
                                // Step 2 means success or a null request, so nothing is logged;
                                // step 3 carries an error to log.
                                if (step != 2) {
                                    try {
                                        Log.e("BackgroundDownloader", "Exception during WiFi reEnqueue: $error")
                                    } catch (e: Throwable) {
                                        failure = e
                                        break@reEnqueueLoop
                                    }
                                }
                                // Only a null request releases the mutex. After a non-null request
                                // the lock state is left as it is.
                                if (reEnqueue == null) {
                                    val mutex = WiFiMonitor.mutex
                                    if (mutex.isLocked) {
                                        try {
                                            mutex.unlock(null)
                                        } catch (e: IllegalStateException) {
                                            // already unlocked
                                        }
                                    }
                                }
                                // Returns to waiting for the next request, so one failed request
                                // does not stop the loop.
                                step = 0
                            }
                        }
                    }
                } while (false)
                // On a fatal Throwable the same rule applies. reEnqueue holds the last request
                // taken, so a failure during a non-null request's execute leaves the mutex as it
                // is.
                if (reEnqueue == null) {
                    val mutex = WiFiMonitor.mutex
                    if (mutex.isLocked) {
                        try {
                            mutex.unlock(null)
                        } catch (e: IllegalStateException) {
                            // already unlocked
                        }
                    }
                }
                // Rethrowing makes the coroutine complete with this failure.
                throw failure
            }
        }
    }
}
