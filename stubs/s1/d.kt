// Stand-in for the async event listener: forwards events to b unless muted (c).
package s1

import q1.l_2

class d(val b: Listener) {
    @Volatile
    var c = false

    fun interface Listener {
        fun a(value: Any?, error: l_2?)
    }
}
