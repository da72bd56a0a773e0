/*
 * Substitution that answers only for b keys; any other key yields null.
 */
package types.subst

import c3.b
import p3.M_2
import p3.O_2
import p3.P_2
import p3.Q_2

/**
 * b 타입의 키를 해당 프로젝션으로 치환하는 구현.
 */
internal class ClassifierSubstitution() :
    O_2() {


    override fun g(key: M_2): P_2? = when (key) {
        is b<*> -> {
            // Wraps a().b() in a new Q_2 when a().c() holds.
            if (key.a().c()) {
                Q_2(3, key.a().b())
            } else {
                key.a()
            }
        }
        else -> null
    }

}
