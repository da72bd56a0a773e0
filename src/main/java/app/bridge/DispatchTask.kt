/*
 * Bundles many unrelated small jobs into one Runnable. The integer kind picks a branch, and target
 * and argument are cast to the types that branch expects, so a wrong pairing fails with
 * ClassCastException when run, not when constructed. The branches cover running script in the
 * activity's WebView, a one-time handoff of a deferred source, thread setup before a runnable, and
 * completing futures and task sources. They also cover stream header and close logging, reacting
 * to user or reachability changes, document-reference and target-version bookkeeping, and
 * attaching on-stop observer fragments. Nothing is kept between runs.
 */
package app.bridge

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StrictMode

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.protobuf.ByteString
import com.cyberex.ibestie.MainActivity

import auth.UserIdentity
import checks.Assertions
import components.DeferredSource
import components.LazySet
import concurrent.PriorityRunner
import concurrent.ResultFuture
import core.ClientCore
import core.OnStopFragment
import core.OnStopSupportFragment
import enumcompat.EnumCompat
import errors.ErrorCode
import errors.StoreException
import fonts.FontReceiver
import fragments.FragmentOps
import fragments.HostActivity
import futurebase.BaseFuture
import immutable.SortedKeySet
import inject.Source
import inject.SourceHandler
import listeners.StreamCallbacks
import local.KeyRef
import local.LocalStoreCore
import local.StoreTask
import local.TargetRecord
import local.ViewChange
import model.DocKey
import mutation.WriteGroup
import outcomes.TaskOutcome
import profilewrite.AsyncHandlers
import profilewrite.ContextTask
import receivers.TextReceiver
import remote.Reachability
import remote.RemoteLink
import remote.StreamHeaders
import remote.StreamState
import results.TextResult
import rpc.CallStatus
import rpc.HeaderBag
import rpc.HeaderKey
import scheduling.GatedTask
import scheduling.SemaphoreTask
import scheduling.TimedTask
import shared.Logger
import support.ValueHolder
import uihost.BackDispatchObserver
import uihost.BackDispatcher
import uihost.ComponentHost
import util.SafeCasts

import java.util.Arrays
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.Random
import java.util.concurrent.Callable

/** Runs one of several small tasks, chosen by [kind], on [target] with [argument]. */
class DispatchTask(val kind: Int, val target: Any, val argument: Any) : Runnable {
    /**
     * Kinds outside 0 to 20, negative ones included, fall through to the else branch and expect a
     * GatedTask target.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val activity = target as MainActivity
                val javascript = argument as String
                activity.webView.evaluateJavascript(javascript, null)
            }
            1 -> {
                val publisher = target as DeferredSource
                val subscriber = argument as Source
                // A second call finds delegate already replaced and throws before touching the
                // handler.
                if (publisher.delegate !== DeferredSource.EMPTY) throw IllegalStateException("provide() can be called only once.")
                val handler: SourceHandler
                // Taking the handler and installing the subscriber under the publisher lock makes
                // the swap atomic for other code locking the same object; the handler is then
                // invoked outside the lock.
                synchronized(publisher) {
                    handler = publisher.handler
                    publisher.handler = null
                    publisher.delegate = subscriber
                }
                handler.handle(subscriber)
            }
            2 -> addToSet()
            3 -> {
                val executor = target as PriorityRunner
                // Priority and StrictMode policy are set on the current thread before the runnable
                // runs and stay set on that thread afterwards.
                android.os.Process.setThreadPriority(executor.priority)
                val policy = executor.threadPolicy
                if (policy != null) StrictMode.setThreadPolicy(policy)
                (argument as Runnable).run()
            }
            4 -> {
                val callable = target as Callable<*>
                val completer = argument as ValueHolder
                try {
                    var result: Any? = callable.call()
                    val future = completer.content as ResultFuture
                    // A null result is replaced by the NULL_VALUE sentinel, so the compare-and-set
                    // from null can still tell a completed future from an unset one.
                    if (result == null) {
                        result = BaseFuture.NULL_VALUE
                    }
                    // The value is stored only if the future is still unset; if it was already
                    // completed or cancelled, this result is dropped and complete is not called.
                    if (BaseFuture.ATOMIC_HELPER.casValue(future, null, result)) {
                        BaseFuture.complete(future)
                    }
                } catch (exception: Exception) {
                    // Exceptions from call, or from the cast and completion steps above, go to the
                    // holder instead of escaping run.
                    completer.setException(exception)
                }
            }
            5 -> {
                val receiver = target as TextReceiver
                val text = (argument as TextResult).text
                receiver.receive(text)
            }
            6 -> {
                val host = target as ComponentHost
                val dispatcher = argument as BackDispatcher
                val observer = BackDispatchObserver(dispatcher, host)
                host.lifecycleRegistry.addObserver(observer)
            }
            7 -> {
                // Writes the profile after a randomized delay of 5 to 6 seconds
                val mainHandler = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) AsyncHandlers.create(Looper.getMainLooper()) else Handler(Looper.getMainLooper())
                // Example: nextInt returning 250 gives a delay of 5250 ms, and the bound of 1000
                // keeps it within 5000 to 5999 ms. API 28 and later get the handler from
                // AsyncHandlers.create, older versions a plain Handler, both on the main looper.
                mainHandler.postDelayed(ContextTask(argument as Context, 0), (5000 + Random().nextInt(1000)).toLong())
            }
            8 -> {
                (target as TaskCompletionSource<Any>).trySetResult(argument as TaskOutcome)
            }
            9 -> registerFragmentOnStop()
            10 -> registerActivityOnStop()
            11 -> {
                val client = target as ClientCore
                // hardAssert checks that the engine exists before any use of it below.
                Assertions.hardAssert(client.syncEngine != null, "SyncEngine not yet initialized")
                val user = argument as UserIdentity
                Logger.log(1, "FirestoreClient", "Credential changed. Current user: %s", user.uid)
                val syncEngine = client.syncEngine
                // The current user is updated in either case; the cleanup below runs only when the
                // identity actually differs.
                val userChanged = !syncEngine.currentUser.equals(user)
                syncEngine.currentUser = user
                if (userChanged) {
                    // Pending-write waiters of the previous user are cancelled
                    val pendingWrites = syncEngine.pendingWritesTasks
                    val entries = pendingWrites.entries.iterator()
                    while (entries.hasNext()) {
                        val tasks = entries.next().value
                        val iterator = tasks.iterator()
                        while (iterator.hasNext()) {
                            val task = iterator.next()
                            task.setException(StoreException("'waitForPendingWrites' task is cancelled due to User change.", ErrorCode.CANCELLED))
                        }
                    }
                    // After every waiter has been failed with CANCELLED, the map is emptied so
                    // none is failed twice.
                    pendingWrites.clear()
                    val localStore = syncEngine.localStore
                    // Batches are read before switchUser and again after the two startup tasks, so
                    // list holds the old user's queued writes and list2 the new user's.
                    val list: List<*> = localStore.mutationQueue.allBatches()
                    localStore.switchUser(user)
                    val storage = localStore.storage
                    storage.runTask("Start IndexManager", StoreTask(localStore, 0))
                    storage.runTask("Start MutationQueue", StoreTask(localStore, 1))
                    val list2: List<*> = localStore.mutationQueue.allBatches()
                    // Keys touched by the batches of both users
                    var keys: SortedKeySet = DocKey.EMPTY_SET
                    // Keys from both lists are merged, so views are refreshed for documents that
                    // either the old user's writes or the new user's writes touch.
                    for (batches in Arrays.asList(list, list2)) {
                        for (item in batches) {
                            for (write in (item as WriteGroup).writes) {
                                keys = keys.insert(write.key)
                            }
                        }
                    }
                    syncEngine.emitChanges(localStore.documentsView.documentsFor(keys), null)
                }
                val remoteStore = syncEngine.remoteStore
                // Streams restart whenever the network may be used, even when the user did not
                // change.
                if (remoteStore.canUseNetwork) {
                    Logger.log(1, "RemoteStore", "Restarting streams for new credential.")
                    remoteStore.restartStreams()
                }
            }
            12 -> {
                (target as LocalStoreCore).mutationQueue.setStreamToken(argument as ByteString)
            }
            13 -> {
                val store = target as LocalStoreCore
                for (change in (argument as List<ViewChange>)) {
                    val targetId = change.targetId
                    val references = store.references
                    // Each added key becomes a KeyRef to this target, inserted into both the
                    // by-key and by-target sets so the two stay in step.
                    for (item in change.addedKeys) {
                        val ref = KeyRef(item as DocKey, targetId)
                        references.byKey = references.byKey.insert(ref)
                        references.byTarget = references.byTarget.insert(ref)
                    }
                    val removed = change.removedKeys
                    // The reference tracker is told about each removed key before its references
                    // are dropped from the two sets.
                    for (item in removed) {
                        store.storage.referenceTracker().onKeyRemoved(item as DocKey)
                    }
                    for (item in removed) {
                        val ref = KeyRef(item as DocKey, targetId)
                        references.byKey = references.byKey.remove(ref)
                        references.byTarget = references.byTarget.remove(ref)
                    }
                    // Only changes not served from cache record a version: the record's snapshot
                    // version is copied into both version slots of the new TargetRecord, and the
                    // other fields are unchanged.
                    if (!change.fromCache) {
                        val targets = store.targetsById
                        val record = targets.get(targetId)
                        Assertions.hardAssert(record != null, "Can't set limbo-free snapshot version for unknown target: %s", targetId)
                        val version = record!!.snapshotVersion
                        val sequence = record.sequence
                        val purpose = record.purpose
                        val structuredQuery = record.query
                        val recordTargetId = record.targetId
                        val resumeToken = record.resumeToken
                        val expectedCount = record.expectedCount
                        val updated = TargetRecord(structuredQuery, recordTargetId, sequence, purpose, version, version, resumeToken, expectedCount)
                        targets.put(targetId, updated)
                        // The in-memory map is always updated, but the target cache is written
                        // only when shouldPersist accepts the change.
                        if (LocalStoreCore.shouldPersist(record, updated, null)) {
                            store.targetCache.update(updated)
                        }
                    }
                }
            }
            14 -> {
                val callbacks = target as StreamCallbacks
                val loggedHeaders = HashMap<String, String?>()
                val headers = argument as HeaderBag
                // With no keys an empty set is used; otherwise each key's bytes become a name
                // through the String(byte[], hibyte) constructor with high byte 0, which maps each
                // byte to one char.
                val names: Set<String> = if (headers.keyCount == 0) emptySet<String>() else {
                    val nameSet = HashSet<String>(headers.keyCount)
                    for (i in 0 until headers.keyCount) {
                        nameSet.add(java.lang.String(headers.keyBytes(i), 0).toString())
                    }
                    Collections.unmodifiableSet(nameSet)
                }
                // Only whitelisted headers are logged
                for (name in names) {
                    // Locale.ENGLISH keeps lower-casing the same whatever the device locale, so
                    // matching against the lower-case list does not depend on it.
                    val lowerName = name.lowercase(Locale.ENGLISH)
                    if (StreamHeaders.LOGGED.contains(lowerName)) {
                        loggedHeaders[name] = headers.valueOf(HeaderKey(name, HeaderBag.ASCII_MARSHALLER))
                    }
                }
                // Nothing is logged when no received header is on the list.
                if (!loggedHeaders.isEmpty()) {
                    val stream = callbacks.stream
                    Logger.log(1, stream.javaClass.simpleName, "(%x) Stream received headers: %s", System.identityHashCode(stream), loggedHeaders)
                }
            }
            15 -> {
                val callbacks = target as StreamCallbacks
                val status = argument as CallStatus
                val ok = status.isOk()
                val stream = callbacks.stream
                if (ok) {
                    Logger.debug(stream.javaClass.simpleName, "(%x) Stream closed.", System.identityHashCode(stream))
                } else {
                    Logger.warn(stream.javaClass.simpleName, "(%x) Stream closed with status: %s.", System.identityHashCode(stream), status)
                }
                // The stream is closed with the Error state whatever the status; ok only decides
                // the log level.
                Assertions.hardAssert(stream.isStarted(), "Can't handle server close on non-started stream!")
                stream.close(StreamState.Error, status)
            }
            16 -> {
                val remoteStore = target as RemoteLink
                val reachability = argument as Reachability
                val reachable = reachability.equals(Reachability.REACHABLE)
                val tracker = remoteStore.onlineTracker
                // The restart is skipped when the link is REACHABLE and the tracker state matches
                // 2, or UNREACHABLE and it matches 3. Example: REACHABLE with state 2 makes the
                // first group false, so nothing restarts; REACHABLE with state 3 restarts if the
                // network may be used.
                if ((!reachable || !EnumCompat.matches(tracker.state, 2)) && (!reachability.equals(Reachability.UNREACHABLE) || !EnumCompat.matches(tracker.state, 3))) {
                    if (remoteStore.canUseNetwork) {
                        Logger.log(1, "RemoteStore", "Restarting streams for network reachability change.")
                        remoteStore.restartStreams()
                    }
                }
            }
            17 -> {
                (target as FontReceiver).onFontLoaded(argument as Typeface)
            }
            18 -> {
                val taskCompletionSource = target as TaskCompletionSource<Any>
                val callable = argument as Callable<*>
                try {
                    // The callable runs on the calling thread, and its return value, possibly
                    // null, becomes the task result.
                    taskCompletionSource.setResult(callable.call())
                } catch (e: Exception) {
                    taskCompletionSource.setException(e)
                    // The failure is recorded on the task and also rethrown wrapped, so run itself
                    // ends with RuntimeException.
                    throw RuntimeException(e)
                }
            }
            19 -> {
                val task = target as SemaphoreTask
                // The permit is released when the runnable ends, also when it throws.
                try {
                    (argument as Runnable).run()
                } finally {
                    task.semaphore.release()
                }
            }
            20 -> {
                val task = target as TimedTask
                // The start time is recorded in epoch milliseconds before the runnable, so it is
                // set even if the runnable throws.
                task.lastRunAt = Date().time
                (argument as Runnable).run()
            }
            else -> {
                val task = target as GatedTask
                try {
                    (argument as Runnable).run()
                } finally {
                    // As in kind 19, the semaphore permit is returned even if the runnable throws.
                    task.semaphore.release()
                }
            }
        }
    }

    /**
     * Reads of values and additions to pendingSources happen under the worker lock, so a source
     * either waits in pendingSources while values is null or is resolved with get and added at
     * once.
     */
    private fun addToSet() {
        val worker = target as LazySet
        val obj = argument as Source
        synchronized(worker) {
            val weakSet = worker.pendingSources
            val values = worker.values
            if (values == null) {
                weakSet.add(obj)
            } else {
                values.add(obj.get())
            }
        }
    }

    private fun registerFragmentOnStop() {
        val activity = target as HostActivity
        // A fragment found by tag but in the middle of removal is treated as absent, so a fresh
        // one is added.
        val existing = (SafeCasts.checkedCast(activity.fragmentRegistry().findByTag("FirestoreOnStopObserverSupportFragment"), OnStopSupportFragment::class.java, "FirestoreOnStopObserverSupportFragment") as OnStopSupportFragment?)?.takeIf { !it.removing }
        val fragment: OnStopSupportFragment
        if (existing == null) {
            fragment = OnStopSupportFragment()
            val registry = activity.fragmentRegistry()
            val ops = FragmentOps(registry)
            ops.add(0, fragment, "FirestoreOnStopObserverSupportFragment")
            ops.commit(true)
            // Executing pending operations right away makes the new fragment findable by tag, so
            // the next call reuses it instead of adding a second one.
            registry.execPending(true)
            registry.flushState()
        } else {
            fragment = existing
        }
        val callbacks = fragment.stopCallbacks
        val runnable = argument as Runnable
        // The runnable is appended under the holder's lock; stopCallbacks.content must be an
        // ArrayList of runnables or the cast fails.
        synchronized(callbacks) {
            (callbacks.content as ArrayList<Runnable>).add(runnable)
        }
    }

    private fun registerActivityOnStop() {
        val activity = target as Activity
        val existing = (SafeCasts.checkedCast(activity.fragmentManager.findFragmentByTag("FirestoreOnStopObserverFragment"), OnStopFragment::class.java, "FirestoreOnStopObserverFragment") as OnStopFragment?)?.takeIf { !it.isRemoving }
        val fragment = existing ?: OnStopFragment().also {
            // commitAllowingStateLoss lets the add go through even after the activity has saved
            // its state, and executePendingTransactions then makes the fragment findable by tag at
            // once.
            activity.fragmentManager.beginTransaction().add(it, "FirestoreOnStopObserverFragment").commitAllowingStateLoss()
            activity.fragmentManager.executePendingTransactions()
        }
        val callbacks = fragment.stopCallbacks
        val runnable = argument as Runnable
        synchronized(callbacks) {
            (callbacks.content as ArrayList<Runnable>).add(runnable)
        }
    }
}
