// Stand-in for the document store's document key.
package model

import immutable.SortedKeySet

/** A document's key: its slash-separated path. */
data class DocKey(val path: String) {
    companion object {
        /**
         * Sorts by the whole path string, so "a-c/d" precedes "a/b", unlike a segment-by-segment
         * order.
         */
        val EMPTY_SET = SortedKeySet(compareBy { (it as DocKey).path })
    }
}
