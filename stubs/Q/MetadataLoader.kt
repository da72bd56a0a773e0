// Stand-in for the emoji metadata loaders: read the font from a provider on a set executor.
package Q

import android.content.Context
import android.net.Uri
import q2.H_2
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

abstract class j_2 {
    /** Starts loading; the result goes to callback. */
    abstract fun G(callback: m_2)
}

/** Loads the font bytes at uri on executor f, which is guarded by d_2. */
class r_2(private val context: Context, private val uri: Uri) : j_2() {
    val d_2 = Any()
    var f: Executor? = null

    override fun G(callback: m_2) {
        val executor = synchronized(d_2) { f } ?: return callback.H(IllegalStateException("No executor set"))
        executor.execute {
            try {
                val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                callback.a(bytes)
            } catch (e: Throwable) {
                callback.H(e)
            }
        }
    }
}

/** Passes the outcome on to callback, then shuts the load's executor down. */
class m_2(private val callback: H_2, private val executor: ThreadPoolExecutor) : H_2() {
    override fun a(font: ByteArray) = try {
        callback.a(font)
    } finally {
        executor.shutdown()
    }

    override fun H(error: Throwable) = try {
        callback.H(error)
    } finally {
        executor.shutdown()
    }
}
