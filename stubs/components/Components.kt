// Stand-in for the DI runtime's components: DeferredSource (provided later) and LazySet (built on first use).
package components

import inject.Source
import inject.SourceHandler
import java.util.concurrent.atomic.AtomicReference

/** A source provided later: [delegate] stays [EMPTY] until then, and [handler] is told once. */
class DeferredSource(handler: SourceHandler) {
    @Volatile var delegate: Source = EMPTY

    // Platform-typed (from a Java call): read as non-null, cleared to null once used.
    var handler = AtomicReference(handler).get()

    companion object {
        val EMPTY = Source { null }
    }
}

/** Values of several sources; sources wait in [pendingSources] until [get] first builds [values]. */
class LazySet {
    val pendingSources = HashSet<Source>()
    var values: MutableSet<Any?>? = null

    @Synchronized
    fun get(): Set<Any?> {
        values?.let { return it }
        val built = pendingSources.mapTo(HashSet()) { it.get() }
        pendingSources.clear()
        values = built
        return built
    }
}
