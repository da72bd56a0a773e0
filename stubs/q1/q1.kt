// Stand-in for the store's error type and its local write transaction.
package q1

import com.google.firebase.Timestamp
import u1.Batch
import u1.f
import u1.k_2
import w1.h_2

class l_2(message: String) : Exception(message)

/** Writes mutations as one batch with one local write time; gives its id and the changed keys. */
class t_2(
    private val localStore: k_2,
    private val keys: Set<String>,
    private val mutations: List<h_2>,
    private val timestamp: Timestamp
) : () -> f {
    override fun invoke(): f {
        val batchId = localStore.nextBatchId++
        localStore.batches[batchId] = Batch(batchId, timestamp, mutations)
        return f(batchId, keys)
    }
}
