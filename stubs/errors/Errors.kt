// Stand-in for the document store's error codes and exception.
package errors

enum class ErrorCode { OK, CANCELLED }

/** A store operation failed with [code]. */
class StoreException(message: String, val code: ErrorCode) : Exception(message)
