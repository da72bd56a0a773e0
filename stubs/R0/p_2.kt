// Stand-in for the store's timestamp: seconds and nanoseconds of a Date.
package R0

import java.util.Date

data class p_2(val seconds: Long, val nanoseconds: Int) {
    constructor(date: Date) : this(Math.floorDiv(date.time, 1000L), Math.floorMod(date.time, 1000L).toInt() * 1_000_000)
}
