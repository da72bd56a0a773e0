/*
 * Function object testing whether the argument's s0() result is a b.
 */
package types.subst

import c3.b
import p3.a0_2

object ClassifierPredicate : kotlin.jvm.functions.Function1<a0_2, Boolean> {
    override fun invoke(it: a0_2): Boolean = it.s0() is b<*>

}
