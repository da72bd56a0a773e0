// Stand-in for the DI runtime's provider interfaces: a value source and its on-provide handler.
package inject

/** Supplies a component on demand. */
fun interface Source {
    fun get(): Any?
}

/** Told once when a deferred source is given its real source. */
fun interface SourceHandler {
    fun handle(source: Source)
}
