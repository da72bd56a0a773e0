// Stand-in for the document store's local store: LocalStoreCore, StoreTask, DocumentsView, TargetRecord, ViewChange, KeyRef.
package local

import auth.UserIdentity
import immutable.SortedKeySet
import model.DocKey

/** The local store for one user at a time. */
class LocalStoreCore(val storage: Storage, user: UserIdentity) {
    var mutationQueue = storage.mutationQueue(user)
        private set
    val references = ReferenceSet()
    val targetsById = HashMap<Int, TargetRecord>()
    val targetCache = storage.targetCache
    val documentsView = DocumentsView(this)

    /** Moves to [user]'s write queue. */
    fun switchUser(user: UserIdentity) {
        mutationQueue = storage.mutationQueue(user)
    }

    /**
     * The real check never persists a record whose resume token is empty, while this stub compares
     * whole records instead.
     */
    companion object {
        /** Whether [updated] differs from [old], or [change] touched documents. */
        fun shouldPersist(old: TargetRecord, updated: TargetRecord, change: ViewChange?) =
            old != updated || change != null && (change.addedKeys.any() || change.removedKeys.any())
    }
}

/** Starts a part of [store]: kind 0 the index manager, else the write queue. */
class StoreTask(private val store: LocalStoreCore, private val kind: Int) : Runnable {
    override fun run() = if (kind == 0) store.storage.indexManager.start() else store.mutationQueue.start()
}

/** Documents as the current user sees them: stored ones overlaid with the user's pending writes. */
class DocumentsView(private val store: LocalStoreCore) {
    fun documentsFor(keys: SortedKeySet): Map<DocKey, Any?> {
        val writes = store.mutationQueue.allBatches().flatMap { it.writes }
        return keys.associate { item ->
            val key = item as DocKey
            val write = writes.lastOrNull { it.key == key }
            key to if (write != null) write.value else store.storage.documents[key]
        }
    }
}

/** What the store keeps about one target; [snapshotVersion] and the last limbo-free one. */
data class TargetRecord(
    val query: String,
    val targetId: Int,
    val sequence: Long,
    val purpose: Int,
    val snapshotVersion: Long,
    val lastLimboFreeSnapshotVersion: Long,
    val resumeToken: com.google.protobuf.ByteString,
    val expectedCount: Int?,
)

/** Keys a target's view gained and lost; [fromCache] when the view came from local data only. */
class ViewChange(val targetId: Int, val addedKeys: SortedKeySet, val removedKeys: SortedKeySet, val fromCache: Boolean)

/** A target's reference to a document. */
data class KeyRef(val key: DocKey, val targetId: Int) {
    companion object {
        val BY_KEY = compareBy<Any>({ (it as KeyRef).key.path }, { (it as KeyRef).targetId })
        val BY_TARGET = compareBy<Any>({ (it as KeyRef).targetId }, { (it as KeyRef).key.path })
    }
}

/** Targets' references, sorted both by key and by target. */
class ReferenceSet {
    var byKey = SortedKeySet(KeyRef.BY_KEY)
    var byTarget = SortedKeySet(KeyRef.BY_TARGET)
}
