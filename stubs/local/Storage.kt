// Stand-in for the document store's in-memory persistence: Storage, MutationQueue, IndexManager, TargetCache, ReferenceTracker.
package local

import auth.UserIdentity
import com.google.protobuf.ByteString
import model.DocKey
import mutation.WriteGroup
import mutation.WriteOp
import shared.Logger

/** Everything stored, for all users. */
class Storage {
    private val queues = HashMap<UserIdentity, MutationQueue>()
    private val tracker = ReferenceTracker()
    val documents = HashMap<DocKey, Any?>()
    val targetCache = TargetCache()
    val indexManager = IndexManager()

    fun mutationQueue(user: UserIdentity) = queues.getOrPut(user) { MutationQueue() }

    fun referenceTracker() = tracker

    /** Runs [task] as one unit of work named [name]. */
    @Synchronized
    fun runTask(name: String, task: Runnable) {
        Logger.debug("Storage", "Running task: %s", name)
        task.run()
    }
}

/** One user's pending write batches and the write stream's resume token. */
class MutationQueue {
    private val batches = ArrayList<WriteGroup>()
    var lastStreamToken: ByteString = ByteString.EMPTY
        private set
    var started = false
        private set

    fun add(vararg writes: WriteOp) = WriteGroup(batches.size + 1, writes.toList()).also { batches.add(it) }

    fun allBatches(): List<WriteGroup> = ArrayList(batches)

    fun setStreamToken(token: ByteString) {
        lastStreamToken = token
    }

    fun start() {
        started = true
    }
}

class IndexManager {
    var started = false
        private set

    fun start() {
        started = true
    }
}

/** Target records kept across restarts. */
class TargetCache {
    val records = HashMap<Int, TargetRecord>()

    fun update(record: TargetRecord) {
        records[record.targetId] = record
    }
}

/** Collects keys that lost a reference, as candidates for garbage collection. */
class ReferenceTracker {
    val orphaned = LinkedHashSet<DocKey>()

    fun onKeyRemoved(key: DocKey) {
        orphaned.add(key)
    }
}
