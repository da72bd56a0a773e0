// Stand-in for Firebase Realtime Database: one tree in memory, with writes, reads and key/child queries.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDatabase private constructor() {
    /** The whole tree as nested maps; never changed in place, so a snapshot keeps what it read. */
    internal var root: Any? = null

    val reference get() = DatabaseReference(this, emptyList())

    companion object {
        private var instance = FirebaseDatabase()

        fun getInstance() = instance

        /** Starts over with an empty tree (for tests). */
        fun reset() {
            instance = FirebaseDatabase()
        }
    }
}

open class Query internal constructor(
    internal val db: FirebaseDatabase,
    internal val path: List<String>,
    private val byChild: String? = null,
    private val equal: String? = null
) {
    fun orderByKey() = Query(db, path)

    fun orderByChild(name: String) = Query(db, path, name)

    fun equalTo(value: String) = Query(db, path, byChild, value)

    /** Reads the node; with equalTo, only the children whose key (or child [byChild]) equals the value. */
    fun get(): Task<DataSnapshot> {
        var node = path.fold(db.root) { n, k -> (n as? Map<*, *>)?.get(k) }
        // With no orderByChild, equalTo matches keys here, while a real query with no orderBy call
        // orders, and so matches, by priority.
        if (equal != null) {
            node = (node as? Map<*, *>)?.filter { (k, v) -> equal == if (byChild == null) k else (v as? Map<*, *>)?.get(byChild) }
                ?.ifEmpty { null }
        }
        return Tasks.forResult(DataSnapshot(path.lastOrNull(), node))
    }
}

class DatabaseReference internal constructor(db: FirebaseDatabase, path: List<String>) : Query(db, path) {
    /**
     * Keys are not checked here, while the real child() throws on '.', '#', '$', '[' or ']'.
     */
    fun child(path: String) = DatabaseReference(db, this.path + path.split('/').filter { it.isNotEmpty() })

    /** Writes [value] here: a map becomes nested nodes, null (or an empty map) removes the node. */
    fun setValue(value: Any?): Task<Void?> {
        db.root = put(db.root, path, tree(value))
        return Tasks.forResult(null)
    }

    private fun tree(v: Any?): Any? =
        if (v is Map<*, *>) v.entries.associate { it.key.toString() to tree(it.value) }.filterValues { it != null }.ifEmpty { null }
        else v

    private fun put(node: Any?, keys: List<String>, value: Any?): Any? {
        if (keys.isEmpty()) return value
        val map = node as? Map<*, *> ?: emptyMap<String, Any?>()
        return (map + (keys[0] to put(map[keys[0]], keys.drop(1), value))).filterValues { it != null }.ifEmpty { null }
    }
}

class DataSnapshot internal constructor(val key: String?, val value: Any?) {
    fun exists() = value != null

    /**
     * Takes name as one key, while the real child() follows a slash path.
     */
    fun child(name: String) = DataSnapshot(name, (value as? Map<*, *>)?.get(name))

    /** Child nodes in key order. */
    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>).orEmpty().entries.sortedBy { it.key.toString() }.map { DataSnapshot(it.key.toString(), it.value) }
}
