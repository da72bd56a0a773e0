// Stand-in for the scheduler's tasks: SemaphoreTask and GatedTask (release a permit), TimedTask (start time).
package scheduling

import java.util.concurrent.Semaphore

/** Work that gives back a permit of [semaphore] when done. */
class SemaphoreTask(val semaphore: Semaphore)

/** Work behind a gate of [semaphore] permits. */
class GatedTask(val semaphore: Semaphore)

/** Work that remembers when it last started, in ms. */
class TimedTask {
    var lastRunAt = 0L
}
