/*
 * Pairs a lower and an upper value of one type.
 */
package types.subst

data class ApproximationBounds<out T>(val lower: T, val upper: T)
