package app.bridge

import android.app.Activity
import android.graphics.Typeface
import android.os.Looper
import android.os.Process
import android.os.StrictMode
import android.util.Log
import androidx.lifecycle.Lifecycle
import auth.UserIdentity
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.protobuf.l_2
import components.DeferredSource
import components.LazySet
import concurrent.PriorityRunner
import concurrent.ResultFuture
import core.ClientCore
import core.OnStopSupportFragment
import core.SyncEngine
import errors.ErrorCode
import errors.StoreException
import fonts.FontReceiver
import fragments.HostActivity
import inject.Source
import listeners.StreamCallbacks
import local.KeyRef
import local.LocalStoreCore
import local.Storage
import local.TargetRecord
import local.ViewChange
import model.DocKey
import mutation.WriteOp
import outcomes.TaskOutcome
import receivers.TextReceiver
import remote.OnlineState
import remote.Reachability
import remote.RemoteLink
import remote.StreamBase
import remote.StreamState
import results.TextResult
import rpc.CallStatus
import rpc.HeaderBag
import rpc.HeaderKey
import scheduling.GatedTask
import scheduling.SemaphoreTask
import scheduling.TimedTask
import support.ValueHolder
import uihost.BackDispatcher
import uihost.ComponentHost
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Semaphore

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    class WatchStream : StreamBase()

    private fun dispatch(kind: Int, target: Any, argument: Any) = DispatchTask(kind, target, argument).run()

    @Test
    fun `kind 1 provides once and tells the handler, kind 2 parks sources until the set is built`() {
        val told = ArrayList<Source>()
        val deferred = DeferredSource { told.add(it) }
        val source = Source { "a" }
        dispatch(1, deferred, source)
        assertSame(source, deferred.delegate)
        assertEquals(listOf(source), told)
        assertThrows(IllegalStateException::class.java) { dispatch(1, deferred, Source { "b" }) }
        assertSame(source, deferred.delegate)

        val set = LazySet()
        dispatch(2, set, source)
        assertNull(set.values)
        assertEquals(setOf("a"), set.get())
        dispatch(2, set, Source { "b" })
        assertEquals(setOf("a", "b"), set.values)
    }

    @Test
    fun `kind 3 sets thread priority and policy for the runnable`() {
        val policy = StrictMode.ThreadPolicy.Builder().detectDiskReads().build()
        var seen = ""
        val runnable = Runnable { seen = "${Process.getThreadPriority(Process.myTid())} ${StrictMode.getThreadPolicy()}" }
        Thread { dispatch(3, PriorityRunner(10, policy), runnable) }.apply { start(); join() }
        assertEquals("10 $policy", seen)
    }

    @Test
    fun `kind 4 stores null as a value once and records a failure`() {
        val future = ResultFuture()
        dispatch(4, Callable<Any?> { null }, ValueHolder(future))
        dispatch(4, Callable { "late" }, ValueHolder(future))
        assertNull(future.get())
        val failed = ResultFuture()
        dispatch(4, Callable { throw IOException("x") }, ValueHolder(failed))
        assertTrue(assertThrows(ExecutionException::class.java) { failed.get() }.cause is IOException)
    }

    @Test
    fun `kinds 5, 8 and 17 hand the argument to the target`() {
        val got = ArrayList<Any>()
        dispatch(5, TextReceiver { got.add(it) }, TextResult("hi"))
        dispatch(17, FontReceiver { got.add(it) }, Typeface.DEFAULT)
        assertEquals(listOf("hi", Typeface.DEFAULT), got)
        val task = TaskCompletionSource<Any>()
        val outcome = TaskOutcome(1)
        dispatch(8, task, outcome)
        dispatch(8, task, TaskOutcome(2))
        assertSame(outcome, task.task.result)
    }

    @Test
    fun `kind 6 attaches the dispatcher when the host is created`() {
        val host = ComponentHost()
        val dispatcher = BackDispatcher()
        dispatch(6, host, dispatcher)
        assertNull(dispatcher.host)
        host.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        assertSame(host, dispatcher.host)
    }

    @Test
    fun `kind 7 writes the profile 5 to 6 seconds later`() {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.filesDir, "profile_written")
        dispatch(7, Any(), app)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999))
        assertFalse(file.exists())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertTrue(file.exists())
    }

    @Test
    fun `kinds 9 and 10 keep one stop fragment per activity and run its callbacks on stop`() {
        val calls = ArrayList<String>()
        val host = Robolectric.buildActivity(HostActivity::class.java).setup()
        val registry = host.get().fragmentRegistry()
        val tag = "FirestoreOnStopObserverSupportFragment"
        dispatch(9, host.get(), Runnable { calls.add("a") })
        val first = registry.findByTag(tag) as OnStopSupportFragment
        dispatch(9, host.get(), Runnable { calls.add("b") })
        assertSame(first, registry.findByTag(tag))
        first.removing = true
        dispatch(9, host.get(), Runnable { calls.add("c") })
        assertNotSame(first, registry.findByTag(tag))
        host.pause().stop()
        assertEquals(listOf("c"), calls)

        val plain = Robolectric.buildActivity(Activity::class.java).setup()
        dispatch(10, plain.get(), Runnable { calls.add("d") })
        dispatch(10, plain.get(), Runnable { calls.add("e") })
        @Suppress("DEPRECATION")
        assertEquals(1, plain.get().fragmentManager.fragments.size)
        plain.pause().stop()
        assertEquals(listOf("c", "d", "e"), calls)
    }

    @Test
    fun `kind 11 switches local state only for a new user and restarts streams`() {
        val a = UserIdentity("a")
        val b = UserIdentity("b")
        val storage = Storage()
        storage.documents[DocKey("d/1")] = "stored"
        val store = LocalStoreCore(storage, a)
        store.mutationQueue.add(WriteOp(DocKey("d/1"), "a-write"))
        storage.mutationQueue(b).add(WriteOp(DocKey("d/2"), "b-write"))
        val stream = StreamBase()
        val emitted = ArrayList<Map<DocKey, Any?>>()
        val core = ClientCore()
        assertThrows(AssertionError::class.java) { dispatch(11, core, b) }
        val engine = SyncEngine(store, RemoteLink(listOf(stream)), a) { emitted.add(it) }
        core.syncEngine = engine
        val waiter = TaskCompletionSource<Any>()
        engine.pendingWritesTasks[1] = mutableListOf(waiter)

        dispatch(11, core, a)
        assertFalse(waiter.task.isComplete)
        assertTrue(emitted.isEmpty())
        assertTrue(stream.isStarted())

        dispatch(11, core, b)
        assertEquals(ErrorCode.CANCELLED, (waiter.task.exception as StoreException).code)
        assertTrue(engine.pendingWritesTasks.isEmpty())
        assertSame(storage.mutationQueue(b), store.mutationQueue)
        assertEquals(listOf(mapOf(DocKey("d/1") to "stored", DocKey("d/2") to "b-write")), emitted)
    }

    @Test
    fun `kinds 12 and 13 update the store, and cache changes leave targets alone`() {
        val storage = Storage()
        val store = LocalStoreCore(storage, UserIdentity("a"))
        dispatch(12, store, l_2(byteArrayOf(1)))
        assertEquals(l_2(byteArrayOf(1)), store.mutationQueue.lastStreamToken)

        val record = TargetRecord("q", 1, 3L, 0, 7L, 0L, l_2(byteArrayOf(1)), null)
        store.targetsById[1] = record
        val x = DocKey("d/x")
        val y = DocKey("d/y")
        val none = DocKey.EMPTY_SET
        dispatch(13, store, listOf(ViewChange(1, none.insert(x).insert(y), none.insert(y), false)))
        assertTrue(KeyRef(x, 1) in store.references.byKey && KeyRef(x, 1) in store.references.byTarget)
        assertFalse(KeyRef(y, 1) in store.references.byKey || KeyRef(y, 1) in store.references.byTarget)
        assertEquals(setOf(y), storage.referenceTracker().orphaned)
        val updated = record.copy(lastLimboFreeSnapshotVersion = 7L)
        assertEquals(updated, store.targetsById[1])
        assertEquals(updated, storage.targetCache.records[1])

        storage.targetCache.records.clear()
        dispatch(13, store, listOf(ViewChange(1, none, none, false)))
        assertTrue(storage.targetCache.records.isEmpty())
        dispatch(13, store, listOf(ViewChange(2, none, none, true)))
        assertThrows(AssertionError::class.java) { dispatch(13, store, listOf(ViewChange(2, none, none, false))) }
    }

    @Test
    fun `kinds 14 and 15 log whitelisted headers and close started streams in Error`() {
        val stream = WatchStream()
        val callbacks = StreamCallbacks(stream)
        val headers = HeaderBag()
        headers.put(HeaderKey("Other", HeaderBag.ASCII_MARSHALLER), "1")
        dispatch(14, callbacks, headers)
        assertTrue(ShadowLog.getLogsForTag("WatchStream").isEmpty())
        headers.put(HeaderKey("Date", HeaderBag.ASCII_MARSHALLER), "today")
        dispatch(14, callbacks, headers)
        assertTrue(ShadowLog.getLogsForTag("WatchStream").single().msg.endsWith("Stream received headers: {Date=today}"))

        assertThrows(AssertionError::class.java) { dispatch(15, callbacks, CallStatus(ErrorCode.OK)) }
        assertEquals(StreamState.Initial, stream.state)
        for (code in listOf(ErrorCode.OK, ErrorCode.CANCELLED)) {
            stream.start()
            dispatch(15, callbacks, CallStatus(code))
            assertEquals(StreamState.Error, stream.state)
        }
        assertEquals(listOf(Log.DEBUG, Log.WARN), ShadowLog.getLogsForTag("WatchStream").takeLast(2).map { it.type })
    }

    @Test
    fun `kind 16 restarts streams unless reachability matches the online state`() {
        fun restarts(state: OnlineState, reachability: Reachability, network: Boolean = true): Boolean {
            val stream = StreamBase()
            val remote = RemoteLink(listOf(stream))
            remote.onlineTracker.state = state
            remote.canUseNetwork = network
            dispatch(16, remote, reachability)
            return stream.isStarted()
        }
        assertFalse(restarts(OnlineState.ONLINE, Reachability.REACHABLE))
        assertFalse(restarts(OnlineState.OFFLINE, Reachability.UNREACHABLE))
        assertTrue(restarts(OnlineState.OFFLINE, Reachability.REACHABLE))
        assertTrue(restarts(OnlineState.OFFLINE, Reachability.UNKNOWN))
        assertFalse(restarts(OnlineState.OFFLINE, Reachability.REACHABLE, network = false))
    }

    @Test
    fun `kind 18 sets the result, or records and rethrows the failure`() {
        val ok = TaskCompletionSource<Any>()
        dispatch(18, ok, Callable { "r" })
        assertEquals("r", ok.task.result)
        val failed = TaskCompletionSource<Any>()
        val error = IOException("x")
        assertSame(error, assertThrows(RuntimeException::class.java) { dispatch(18, failed, Callable { throw error }) }.cause)
        assertSame(error, failed.task.exception)
    }

    @Test
    fun `kinds 19 and up release the permit after the runnable, kind 20 stamps the start`() {
        val task = SemaphoreTask(Semaphore(0))
        dispatch(19, task, Runnable {})
        assertThrows(IllegalStateException::class.java) { dispatch(19, task, Runnable { error("x") }) }
        assertEquals(1, task.semaphore.availablePermits())
        val gated = GatedTask(Semaphore(0))
        dispatch(21, gated, Runnable {})
        dispatch(-1, gated, Runnable {})
        assertEquals(2, gated.semaphore.availablePermits())
        assertThrows(ClassCastException::class.java) { dispatch(21, task, Runnable {}) }

        val timed = TimedTask()
        var seen = 0L
        dispatch(20, timed, Runnable { seen = timed.lastRunAt })
        assertTrue(seen > 0)
    }
}
