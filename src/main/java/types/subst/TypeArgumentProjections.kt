/*
 * Holds one type parameter with its in and out projections.
 */
package types.subst

import p3.C
import z2.L_2

internal class TypeArgumentProjections(
    val typeParameter: L_2,
    val inProjection: C,
    val outProjection: C
)
