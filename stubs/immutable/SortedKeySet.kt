// Stand-in for the immutable collections library: a sorted set whose insert and remove return new sets.
package immutable

/** An immutable set kept in [comparator] order. */
class SortedKeySet private constructor(private val items: List<Any>, private val comparator: Comparator<Any>) : Iterable<Any> {
    constructor(comparator: Comparator<Any>) : this(emptyList(), comparator)

    private fun indexOf(item: Any) = items.binarySearch(item, comparator)

    operator fun contains(item: Any) = indexOf(item) >= 0

    /** This set plus [item]. */
    fun insert(item: Any): SortedKeySet {
        val i = indexOf(item)
        return if (i >= 0) this else SortedKeySet(items.toMutableList().apply { add(-i - 1, item) }, comparator)
    }

    /** This set without [item]. */
    fun remove(item: Any): SortedKeySet {
        val i = indexOf(item)
        return if (i < 0) this else SortedKeySet(items.toMutableList().apply { removeAt(i) }, comparator)
    }

    override fun iterator() = items.iterator()
}
