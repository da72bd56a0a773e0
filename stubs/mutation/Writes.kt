// Stand-in for the document store's writes: WriteOp (one key's new value) and WriteGroup (a batch).
package mutation

import model.DocKey

/** Sets [key] to [value]; null deletes it. */
class WriteOp(val key: DocKey, val value: Any?)

/** Writes committed together. */
class WriteGroup(val batchId: Int, val writes: List<WriteOp>)
