// Stand-in for the client's sync engine and write pipeline: local writes, per-user write callbacks.
package s1

import com.google.android.gms.tasks.TaskCompletionSource
import u1.Batch
import u1.k_2

/** Client holding the sync engine e. */
class p_2(val e: SyncEngine)

/**
 * a is the local store, q the current user, n the write callbacks per user by batch id,
 * b the remote store; callback receives the keys of changed documents.
 */
class SyncEngine(val a: k_2, val q: String, var callback: ((Set<String>) -> Unit)? = null) {
    val n = HashMap<String, MutableMap<Int, TaskCompletionSource<*>>>()
    val b = RemoteStore(a)

    /** Fails when method is called before a callback is set. */
    fun a(method: String) = check(callback != null) { "Trying to call $method before setting callback" }

    /** Tells the callback which documents changed. */
    fun b(changes: Set<String>, remoteEvent: Any?) = callback!!(changes)
}

/** Sends the local store's batches that were not sent yet. */
class RemoteStore(private val localStore: k_2) {
    val sent = ArrayList<Batch>()

    fun b() {
        localStore.batches.tailMap((sent.lastOrNull()?.batchId ?: 0) + 1).values.forEach { sent += it }
    }
}
