// Stand-in for the futures library's base future: a value slot set once by compare-and-set.
package futurebase

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicReference

/** A future whose value is set once through [ATOMIC_HELPER]; [complete] wakes its waiters. */
open class BaseFuture {
    private val slot = AtomicReference<Any?>()
    private val done = CountDownLatch(1)

    /** Waits for the value: null for [NULL_VALUE]; a failure is thrown as ExecutionException. */
    fun get(): Any? {
        done.await()
        val value = slot.get()
        if (value is Failure) throw ExecutionException(value.cause)
        return if (value === NULL_VALUE) null else value
    }

    /** Fails the future unless it already has a value. */
    fun setException(cause: Throwable): Boolean {
        if (!ATOMIC_HELPER.casValue(this, null, Failure(cause))) return false
        complete(this)
        return true
    }

    private class Failure(val cause: Throwable)

    class AtomicHelper {
        fun casValue(future: BaseFuture, expect: Any?, update: Any?) = future.slot.compareAndSet(expect, update)
    }

    companion object {
        /** Stored for a null result, since null in the slot means "no value yet". */
        val NULL_VALUE = Any()
        val ATOMIC_HELPER = AtomicHelper()

        /**
         * Only releases waiters here, while the real complete() also runs the future's listeners.
         */
        fun complete(future: BaseFuture) = future.done.countDown()
    }
}
