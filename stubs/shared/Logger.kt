// Stand-in for the document store's logger: formatted messages to android.util.Log.
package shared

import android.util.Log

object Logger {
    /** Logs [format] with [args] at [level]: 0 verbose, 1 debug, 2 or more warn. */
    fun log(level: Int, tag: String, format: String, vararg args: Any?) {
        val priority = when (level) {
            0 -> Log.VERBOSE
            1 -> Log.DEBUG
            else -> Log.WARN
        }
        Log.println(priority, tag, String.format(format, *args))
    }

    fun debug(tag: String, format: String, vararg args: Any?) = log(1, tag, format, *args)

    fun warn(tag: String, format: String, vararg args: Any?) = log(2, tag, format, *args)
}
