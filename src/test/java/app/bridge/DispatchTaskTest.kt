/*
 * Checks DispatchTask, which performs one action chosen by its integer kind on a target and an
 * argument. There is one test per group of kinds. Each test builds the target and argument, runs
 * them through the helper, then asserts on visible state, logs, returned tasks or thrown
 * exceptions. Only the kind 0 test starts the activity with the recording WebView shadow. The
 * others use plain objects, Robolectric activities, in-memory store classes or the main looper.
 */
package app.bridge

import android.app.Activity
import android.graphics.Typeface
import android.os.*
import android.util.Log
import androidx.lifecycle.Lifecycle
import auth.*
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.protobuf.ByteString
import components.*
import concurrent.*
import core.*
import errors.*
import errors.ErrorCode.*
import fonts.*
import fragments.*
import inject.*
import listeners.*
import local.*
import model.*
import mutation.*
import outcomes.*
import receivers.*
import remote.*
import remote.OnlineState.*
import remote.Reachability.*
import results.*
import rpc.*
import rpc.HeaderBag.Companion.ASCII_MARSHALLER
import scheduling.*
import support.*
import testing.AppHarness
import testing.RecordingWebView
import uihost.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.io.*
import java.time.Duration
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    // Builds a fresh task per call and runs it on the calling thread. Work a kind posts, as kind 7
    // does, needs the looper advanced afterwards.
    private fun run(kind: Int, target: Any, arg: Any) = DispatchTask(kind, target, arg).run()

    // Only this test needs the page, so only it registers the WebView shadow.
    @Config(shadows = [RecordingWebView::class])
    @Test fun `kind 0 runs a script on the page`() {
        run(0, AppHarness.start(), "gClosePopup();")
        assertEquals("gClosePopup();", AppHarness.scripts.last())
    }

    @Test fun `kinds 1 and 2 provide once, park sources`() {
        val told = ArrayList<Source>()
        val deferred = DeferredSource { told.add(it) }
        val source = Source { "a" }
        // Kind 1 passes the source once to the deferred wrapper's callback and keeps it as the
        // delegate, giving [source, source] here.
        run(1, deferred, source)
        assertEquals(listOf(source, source), told + deferred.delegate)
        // Providing a second time to the same DeferredSource must throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { run(1, deferred, source) }
        val set = LazySet()
        // Kind 2 can be called again after get(); values then holds both "a" and "b", so a later
        // source is still taken in.
        run(2, set, source)
        set.get()
        run(2, set, Source { "b" })
        assertEquals(setOf("a", "b"), set.values)
    }

    @Test fun `kinds 3, 19, 20 and up wrap a runnable`() {
        val policy = StrictMode.ThreadPolicy.Builder().detectDiskReads().build()
        var seen = ""
        // Runs on a new thread so the priority and StrictMode policy kind 3 sets cannot leak into
        // the test thread. The runnable sees priority 10 and the given policy.
        Thread {
            run(3, PriorityRunner(10, policy), Runnable { seen = "${Process.getThreadPriority(Process.myTid())} ${StrictMode.getThreadPolicy()}" })
        }.apply { start(); join() }
        assertEquals("10 $policy", seen)
        // Both semaphores start with 0 permits, so each available permit counts one finished run.
        val task = SemaphoreTask(Semaphore(0))
        val noop = Runnable {}
        run(19, task, noop)
        // A throwing runnable's error still reaches the caller, and the permit is released anyway.
        assertThrows(IllegalStateException::class.java) { run(19, task, Runnable { error("x") }) }
        val gated = GatedTask(Semaphore(0))
        // Kinds 21 and -1 both take the gated path.
        run(21, gated, noop)
        run(-1, gated, noop)
        assertThrows(IllegalStateException::class.java) { run(-1, gated, Runnable { error("x") }) }
        // Two kind 19 runs leave 2 permits, and three gated runs leave 3, counting the ones that
        // threw.
        assertEquals(listOf(2, 3), listOf(task.semaphore, gated.semaphore).map { it.availablePermits() })
        val timed = TimedTask()
        // Kind 20 stamps lastRunAt before the runnable reads it, so the value seen is no longer 0.
        run(20, timed, Runnable { seen = "${timed.lastRunAt}" })
        assertNotEquals("0", seen)
    }

    @Test fun `kinds 4 and 18 complete from a callable`() {
        val future = ResultFuture()
        // Kind 4 sets the future from the callable's result. The first value wins even when it is
        // null, so "late" is ignored.
        run(4, Callable<Any?> { null }, ValueHolder(future))
        run(4, Callable { "late" }, ValueHolder(future))
        assertNull(future.get())
        val failed = ResultFuture()
        // A thrown IOException is stored in the future, and get() rethrows it wrapped in
        // ExecutionException.
        run(4, Callable { throw IOException() }, ValueHolder(failed))
        assertThrows(ExecutionException::class.java) { failed.get() }
        val ok = TaskCompletionSource<Any>()
        // Kind 18 completes the task with the callable's result.
        run(18, ok, Callable { "r" })
        assertEquals("r", ok.task.result)
        val source = TaskCompletionSource<Any>()
        val error = IOException()
        // On failure kind 18 fails the task with the same exception and also rethrows it as the
        // cause of a RuntimeException.
        assertSame(error, assertThrows(RuntimeException::class.java) { run(18, source, Callable { throw error }) }.cause)
        assertSame(error, source.task.exception)
    }

    @Test fun `kinds 5, 6, 8 and 17 hand over`() {
        val got = ArrayList<Any>()
        // Kinds 5 and 17 pass the text and the typeface to their receivers, which append them to
        // got.
        run(5, TextReceiver { got.add(it) }, TextResult("hi"))
        run(17, FontReceiver { got.add(it) }, Typeface.DEFAULT)
        val task = TaskCompletionSource<Any>()
        // Kind 8 completes the task with the outcome, whose value is the got list itself, so it
        // shows both earlier hand-overs.
        run(8, task, TaskOutcome(got))
        assertEquals(listOf("hi", Typeface.DEFAULT), (task.task.result as TaskOutcome).value)
        val host = ComponentHost()
        val dispatcher = BackDispatcher()
        // The host is checked only after ON_CREATE is delivered to its lifecycle registry.
        run(6, host, dispatcher)
        host.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        assertSame(host, dispatcher.host)
    }

    // The main looper is advanced by hand: nothing is written by 4999 ms, and the file exists by
    // 5999 ms.
    @Test fun `kind 7 writes the profile after 5-6 s`() {
        val app = RuntimeEnvironment.getApplication()
        val looper = shadowOf(Looper.getMainLooper())
        val file = File(app.filesDir, "profile_written")
        run(7, app, app)
        looper.idleFor(Duration.ofMillis(4999))
        assertFalse(file.exists())
        looper.idleFor(Duration.ofMillis(1000))
        assertTrue(file.exists())
    }

    @Test fun `kinds 9 and 10 add one stop fragment`() {
        val calls = ArrayList<Int>()
        val call = { n: Int -> Runnable { calls.add(n) } }
        val host = Robolectric.buildActivity(HostActivity::class.java).setup()
        val activity = host.get()
        // Finds the stop-observer fragment by the tag kind 9 registers it under.
        val find = { activity.fragmentRegistry().findByTag("FirestoreOnStopObserverSupportFragment") }
        run(9, activity, call(1))
        val first = find() as OnStopSupportFragment
        // A second kind 9 call reuses the first fragment rather than adding another.
        run(9, activity, call(2))
        assertSame(first, find())
        // With the first fragment flagged as removing, only callback 3 from this activity runs at
        // stop. Callbacks 1 and 2 never fire.
        first.removing = true
        run(9, activity, call(3))
        host.pause().stop()
        val plain = Robolectric.buildActivity(Activity::class.java).setup()
        // Kind 10 uses a plain Activity's framework fragment manager. Two calls share one
        // fragment, and both callbacks run at stop.
        run(10, plain.get(), call(4))
        run(10, plain.get(), call(5))
        assertEquals(1, plain.get().fragmentManager.fragments.size)
        plain.pause().stop()
        // 3 comes from the support activity's stop, then 4 and 5 from the plain activity's stop.
        assertEquals(listOf(3, 4, 5), calls)
    }

    @Test fun `kind 11 switches only for a new user`() {
        val (a, b) = listOf(UserIdentity("a"), UserIdentity("b"))
        val storage = Storage()
        // User a has a pending write on doc 1 and user b one on doc 2, in separate queues of the
        // same storage.
        val store = LocalStoreCore(storage, a)
        store.mutationQueue.add(WriteOp(DocKey("1"), "a"))
        storage.mutationQueue(b).add(WriteOp(DocKey("2"), "b"))
        val stream = StreamBase()
        val emitted = ArrayList<Any>()
        val core = ClientCore()
        // Without a sync engine, kind 11 fails an assertion.
        assertThrows(AssertionError::class.java) { run(11, core, b) }
        core.syncEngine = SyncEngine(store, RemoteLink(listOf(stream)), a) { emitted.add(it) }
        val waiter = TaskCompletionSource<Any>()
        // A pending-writes waiter under key 1 shows whether a user switch cancels outstanding
        // waits.
        core.syncEngine.pendingWritesTasks[1] = mutableListOf(waiter)
        // Switching to the current user changes nothing: the waiter stays open, nothing is emitted
        // and the stream is started.
        run(11, core, a)
        assertFalse(waiter.task.isComplete || emitted.any() || !stream.isStarted())
        // Switching to b cancels the waiter with CANCELLED and emits one change set. In it, a's
        // doc 1 maps to null and b's doc 2 to "b".
        run(11, core, b)
        assertEquals(CANCELLED, (waiter.task.exception as StoreException).code)
        assertEquals(listOf(mapOf(DocKey("1") to null, DocKey("2") to "b")), emitted)
    }

    @Test fun `kinds 12 and 13 update the store`() {
        val storage = Storage()
        val store = LocalStoreCore(storage, UserIdentity("a"))
        val token = ByteString.copyFrom(byteArrayOf(1))
        // Kind 12 stores the given stream token on the current user's mutation queue.
        run(12, store, token)
        assertEquals(token, store.mutationQueue.lastStreamToken)
        val record = TargetRecord("q", 1, 3L, 0, 7L, 0L, token, null)
        store.targetsById[1] = record
        val (x, y) = listOf(DocKey("x"), DocKey("y"))
        val none = DocKey.EMPTY_SET
        // x and y are in the first key set and y in the second. Only x ends up referenced by
        // target 1, and y is reported orphaned.
        run(13, store, listOf(ViewChange(1, none.insert(x).insert(y), none.insert(y), false)))
        for (set in listOf(store.references.byKey, store.references.byTarget)) assertEquals(listOf(KeyRef(x, 1)), set.toList())
        assertEquals(setOf(y), storage.referenceTracker().orphaned)
        val updated = record.copy(lastLimboFreeSnapshotVersion = 7L)
        // The updated limbo-free version of 7 must appear both in the store's map and in the
        // target cache.
        assertEquals(listOf(updated, updated), listOf(store.targetsById[1], storage.targetCache.records[1]))
        // Target 2 is not registered. The change passes when the last flag is true and fails an
        // assertion when it is false.
        run(13, store, listOf(ViewChange(2, none, none, true)))
        assertThrows(AssertionError::class.java) { run(13, store, listOf(ViewChange(2, none, none, false))) }
    }

    @Test fun `kinds 14 and 15 log and close streams`() {
        val stream = StreamBase()
        val calls = StreamCallbacks(stream)
        val headers = HeaderBag()
        // The first pass sends only Other and the second adds Date. Exactly one log line appears,
        // listing only Date.
        for (name in listOf("Other", "Date")) {
            headers.put(HeaderKey(name, ASCII_MARSHALLER), name)
            run(14, calls, headers)
        }
        val logs = { ShadowLog.getLogsForTag("StreamBase") }
        assertTrue(logs().single().msg.endsWith("headers: {Date=Date}"))
        // Closing a stream that was never started fails an assertion.
        assertThrows(AssertionError::class.java) { run(15, calls, CallStatus(OK)) }
        // Both OK and CANCELLED leave the stream in the Error state after it was started.
        for (code in listOf(OK, CANCELLED)) {
            stream.start()
            run(15, calls, CallStatus(code))
            assertEquals(StreamState.Error, stream.state)
        }
        // The OK close logs at debug level and the CANCELLED close at warn.
        assertEquals(listOf(Log.DEBUG, Log.WARN), logs().takeLast(2).map { it.type })
    }

    @Test fun `kind 16 restarts unless state matches`() {
        val stream = StreamBase()
        val remote = RemoteLink(listOf(stream))
        // Each pair sets the tracked online state before reporting reachability. Only OFFLINE with
        // UNCHECKED restarts the stopped stream.
        val restarted = listOf(ONLINE to REACHABLE, OFFLINE to UNREACHABLE, OFFLINE to UNCHECKED).map { (state, reach) ->
            stream.stop()
            remote.onlineTracker.state = state
            run(16, remote, reach)
            stream.isStarted()
        }
        stream.stop()
        // With the network unusable, even REACHABLE leaves the stream stopped.
        remote.canUseNetwork = false
        run(16, remote, REACHABLE)
        assertEquals(listOf(false, false, true, false), restarted + stream.isStarted())
    }
}
