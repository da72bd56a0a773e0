// Stand-in for Cloud Firestore: collections of documents in memory, auto ids, server timestamps, ordering.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp

class FirebaseFirestore private constructor() {
    /** Collection name -> document id -> fields. */
    internal val collections = HashMap<String, MutableMap<String, Map<String, Any>>>()

    private var lastWrite = Timestamp(0, 0)

    fun collection(name: String) = CollectionReference(this, name)

    /** The server's commit time: writes get strictly increasing timestamps, as on the server. */
    internal fun serverTime(): Timestamp {
        val now = Timestamp.now()
        val next = lastWrite.nanoseconds + 1
        lastWrite = if (now > lastWrite) now else Timestamp(lastWrite.seconds + next / 1_000_000_000, next % 1_000_000_000)
        return lastWrite
    }

    companion object {
        private var instance = FirebaseFirestore()

        fun getInstance() = instance

        /** Starts over with no documents (for tests). */
        fun reset() {
            instance = FirebaseFirestore()
        }
    }
}

class FieldValue private constructor() {
    companion object {
        private val SERVER_TIMESTAMP = FieldValue()

        /** Replaced by the server's write time when the document is written. */
        fun serverTimestamp() = SERVER_TIMESTAMP
    }
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val name: String,
    private val field: String? = null,
    private val direction: Direction = Direction.ASCENDING
) {
    enum class Direction { ASCENDING, DESCENDING }

    /**
     * Replaces any earlier ordering, while the real orderBy adds a further sort key.
     */
    fun orderBy(field: String, direction: Direction) = Query(db, name, field, direction)

    /** Documents in id order; when ordered, only those having the field, by its value (ties by id). */
    @Suppress("UNCHECKED_CAST")
    fun get(): Task<QuerySnapshot> {
        var docs = db.collections[name].orEmpty().toSortedMap().map { (id, data) -> QueryDocumentSnapshot(id, data) }
        if (field != null) {
            // Mixed value types throw here, while real Firestore orders them by type.
            docs = docs.filter { field in it.data }.sortedWith { a, b -> (a.get(field) as Comparable<Any>).compareTo(b.get(field)!!) }
            if (direction == Direction.DESCENDING) docs = docs.reversed()
        }
        return Tasks.forResult(QuerySnapshot(docs))
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, name: String) : Query(db, name) {
    /** Stores [data] as a new document with a 20-character auto id. */
    fun add(data: Map<String, Any>): Task<DocumentReference> {
        val id = (1..20).map { ID_CHARS.random() }.joinToString("")
        // Only top-level serverTimestamp values are replaced, while real Firestore also replaces
        // nested ones.
        db.collections.getOrPut(name) { HashMap() }[id] = data.mapValues { (_, v) -> if (v is FieldValue) db.serverTime() else v }
        return Tasks.forResult(DocumentReference(id))
    }

    private companion object {
        val ID_CHARS = ('A'..'Z') + ('a'..'z') + ('0'..'9')
    }
}

class DocumentReference internal constructor(val id: String)

class QuerySnapshot internal constructor(val documents: List<QueryDocumentSnapshot>) : Iterable<QueryDocumentSnapshot> {
    val isEmpty get() = documents.isEmpty()

    override fun iterator() = documents.iterator()
}

open class DocumentSnapshot internal constructor(val id: String, internal val data: Map<String, Any>) {
    /**
     * The real get() reaches nested fields through dotted paths such as "a.b", but this stub does
     * not.
     */
    fun get(field: String) = data[field]

    fun getString(field: String) = data[field] as String?

    fun getTimestamp(field: String) = data[field] as Timestamp?
}

class QueryDocumentSnapshot internal constructor(id: String, data: Map<String, Any>) : DocumentSnapshot(id, data)
