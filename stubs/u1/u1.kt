// Stand-in for the local store: persistence transactions, mutation batches, target ids and cache.
package u1

import com.google.firebase.Timestamp
import s1.C
import w1.h_2

class Batch(val batchId: Int, val localWriteTime: Timestamp, val mutations: List<h_2>)

/** Result of a local write: batch id a and changed keys b. */
class f(val a: Int, val b: Set<String>)

enum class y_2 { LISTEN }

/** Target target listened to under id targetId since sequenceNumber. */
class U_2(val target: C, val targetId: Int, val sequenceNumber: Long, val purpose: y_2)

/** Holder for an allocated target id a and its data b. */
class o_2 {
    var a = 0
    var b: U_2? = null
}

/** Next target id to hand out. */
class TargetIdGenerator(var a: Int)

class TargetCache {
    val targets = HashMap<Int, U_2>()

    fun b(targetData: U_2) {
        targets[targetData.targetId] = targetData
    }
}

/** Runs transactions one at a time, each under a new sequence number (w().B()). */
class Persistence {
    private var sequence = 0L
    private val delegate = Delegate()

    fun <T> F(action: String, transaction: () -> T): T = synchronized(this) {
        sequence++
        transaction()
    }

    fun w() = delegate

    inner class Delegate {
        fun B() = sequence
    }
}

class k_2(val a: Persistence = Persistence()) {
    val l = TargetIdGenerator(2)
    val i = TargetCache()
    val batches = java.util.TreeMap<Int, Batch>()
    var nextBatchId = 1
}
