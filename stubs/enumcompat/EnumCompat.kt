// Stand-in for the compiler's enum switch map: case numbers of a `when` over an enum.
package enumcompat

object EnumCompat {
    /** Whether [value] is case [case] of a `when` listing its enum in order, counted from 1. */
    fun matches(value: Enum<*>, case: Int) = value.ordinal + 1 == case
}
