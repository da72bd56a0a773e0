// Stand-in for types, projections and substitutions.
package p3

/** A type constructor: a substitution key. */
interface M_2

/** A type. */
abstract class C

/** A simple type made by constructor. */
class a0_2(private val constructor: M_2) : C() {
    fun s0(): M_2 = constructor
}

/** A type argument: c() says star projection, b() gives the type. */
interface P_2 {
    fun c(): Boolean
    fun b(): a0_2
}

/** A projection of type with variance code a. */
data class Q_2(val a: Int, val type: a0_2) : P_2 {
    override fun c() = false
    override fun b() = type
}

/** Maps type constructors to projections; null leaves a key as is. */
abstract class O_2 {
    abstract fun g(key: M_2): P_2?
}
