// Stand-in for the document store's internal assertion helper.
package checks

object Assertions {
    /** Throws when [condition] is false, with [message] formatted with [args]. */
    fun hardAssert(condition: Boolean, message: String, vararg args: Any?) {
        if (!condition) throw AssertionError("INTERNAL ASSERTION FAILED: " + String.format(message, *args))
    }
}
