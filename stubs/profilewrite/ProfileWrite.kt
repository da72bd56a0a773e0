// Stand-in for the profile installer: AsyncHandlers (async main handler) and ContextTask (profile write).
package profilewrite

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File

object AsyncHandlers {
    /** A handler whose messages skip sync barriers (API 28+). */
    fun create(looper: Looper): Handler = Handler.createAsync(looper)
}

/** Work on [context]; kind 0 writes the profile marker with the time it was written. */
class ContextTask(private val context: Context, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 0) File(context.filesDir, "profile_written").writeText(System.currentTimeMillis().toString())
    }
}
