// Stand-in for the emoji metadata load callback: told of the loaded font or of the failure.
package q2

abstract class H_2 {
    /** The font bytes were loaded. */
    abstract fun a(font: ByteArray)

    /** Loading failed. */
    abstract fun H(error: Throwable)
}
