// Stand-in for the executors library: PriorityRunner (thread settings) and ResultFuture (a settable future).
package concurrent

import android.os.StrictMode
import futurebase.BaseFuture

/** Settings each worker thread takes before running work: a process priority and a StrictMode policy. */
class PriorityRunner(val priority: Int, val threadPolicy: StrictMode.ThreadPolicy?)

/** A future completed from outside. */
class ResultFuture : BaseFuture()
