// Stand-in for the document store's client core and sync engine.
package core

import auth.UserIdentity
import com.google.android.gms.tasks.TaskCompletionSource
import local.LocalStoreCore
import model.DocKey
import remote.RemoteLink
import java.util.concurrent.atomic.AtomicReference

/** The client's core; it holds the sync engine once built. */
class ClientCore {
    // Null until built. Platform-typed (from a Java call), so callers check it with hardAssert.
    var syncEngine = AtomicReference<SyncEngine>().get()
}

/** Joins the local and remote stores for [currentUser]; re-emitted documents go to [onChanges]. */
class SyncEngine(
    val localStore: LocalStoreCore,
    val remoteStore: RemoteLink,
    var currentUser: UserIdentity,
    private val onChanges: (Map<DocKey, Any?>) -> Unit,
) {
    /** Tasks waiting for pending writes to finish, by batch id. */
    val pendingWritesTasks = HashMap<Int, MutableList<TaskCompletionSource<Any>>>()

    fun emitChanges(documents: Map<DocKey, Any?>, remoteEvent: Any?) = onChanges(documents)
}
