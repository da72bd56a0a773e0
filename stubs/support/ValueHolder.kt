// Stand-in for the support library's value holder (a future's completer, or a guarded list).
package support

import futurebase.BaseFuture

/** Holds [content]; when it is a future, [setException] fails it. */
class ValueHolder(val content: Any?) {
    fun setException(cause: Throwable) = (content as BaseFuture).setException(cause)
}
