// Stand-in for the document store's checked cast of a fragment found by tag.
package util

object SafeCasts {
    /** [value] as [type]; null stays null, and another type under [tag] is an error. */
    fun <T> checkedCast(value: Any?, type: Class<T>, tag: String): T? {
        if (value == null) return null
        check(type.isInstance(value)) { "Fragment with tag '$tag' is a ${value.javaClass.name} but should be a ${type.name}" }
        return type.cast(value)
    }
}
