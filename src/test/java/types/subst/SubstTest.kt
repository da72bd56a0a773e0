/*
 * Checks ClassifierPredicate and ClassifierSubstitution against hand-built types: an a0_2 wrapping
 * either the plain classifier other or a b that wraps a P_2 projection, whose c() reports whether
 * it is a star projection.
 */
package types.subst

import c3.b
import p3.M_2
import p3.P_2
import p3.Q_2
import p3.a0_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class SubstTest {
    private val other = object : M_2 {}
    private val type = a0_2(other)

    private fun projection(star: Boolean) = object : P_2 {
        override fun c() = star
        override fun b() = type
    }

    @Test
    fun predicateMatchesOnlyBClassifiers() {
        // The predicate is true for a type whose classifier is a b, and false for one built on
        // other.
        assertTrue(ClassifierPredicate(a0_2(b(projection(false)))))
        assertFalse(ClassifierPredicate(type))
    }

    @Test
    fun substitutionBranches() {
        val subst = ClassifierSubstitution()
        // A classifier that is not a b gives null.
        assertNull(subst.g(other))
        // A star projection gives Q_2(3, type).
        assertEquals(Q_2(3, type), subst.g(b(projection(true))))
        val plain = projection(false)
        // A non-star projection comes back as the same object.
        assertSame(plain, subst.g(b(plain)))
    }
}
