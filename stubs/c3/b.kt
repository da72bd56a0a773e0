// Stand-in for a captured type constructor: a substitution key carrying its projection.
package c3

import p3.M_2
import p3.P_2

class b<T : P_2>(private val projection: T) : M_2 {
    fun a(): T = projection
}
