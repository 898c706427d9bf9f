/*
 * STAND-IN for Cloud Firestore (com.google.firebase.firestore): references, queries, snapshots,
 * batches and transactions of the in-memory database in FirebaseFirestore.kt.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Keeps every document in the in-memory map of FirebaseFirestore.kt: reads copy from it under its
 * lock, and each write becomes a function on that map applied through commit. Unlike Firestore,
 * every Task these classes return is already complete, holding its result or its error, when the
 * call returns.
 */
private typealias Docs = MutableMap<String, MutableMap<String, Any?>>

/** Applies [ops] as one write; one that fails fails the Task and changes nothing. */
private fun FirebaseFirestore.commit(ops: List<(Docs) -> Unit>): Task<Void> = try {
    write(ops)
    Tasks.forResult(null)
} catch (e: Exception) {
    Tasks.forException(e)
}

class DocumentReference internal constructor(internal val db: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(name: String) = CollectionReference(db, "$path/${name.trim('/')}")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    fun set(data: Any): Task<Void> = write(setOp(data, null))

    fun set(data: Any, options: SetOptions): Task<Void> = write(setOp(data, options))

    fun update(field: String, value: Any?): Task<Void> = update(mapOf(field to value))

    fun update(data: Map<String, Any?>): Task<Void> = write(updateOp(data))

    fun delete(): Task<Void> = write(deleteOp())

    /**
     * The listener is never handed an error in this stub, while Firestore can pass a
     * FirebaseFirestoreException.
     */
    fun addSnapshotListener(listener: (DocumentSnapshot?, FirebaseFirestoreException?) -> Unit): ListenerRegistration =
        db.listen({ snapshot() }) { listener(it as DocumentSnapshot, null) }

    internal fun snapshot() = DocumentSnapshot(this, synchronized(db.lock) { db.docs[path]?.let { deepCopy(it) } })

    internal fun setOp(data: Any, options: SetOptions?): (Docs) -> Unit {
        @Suppress("UNCHECKED_CAST")
        val fields = normalize(data) as Map<String, Any?>
        return { docs ->
            val old = if (options != null) docs[path] else null
            @Suppress("UNCHECKED_CAST")
            docs[path] = resolve(old, fields, merge = options != null) as MutableMap<String, Any?>
        }
    }

    internal fun updateOp(data: Map<String, Any?>): (Docs) -> Unit {
        val fields = data.mapValues { normalize(it.value) }
        return { docs ->
            val doc = docs[path] ?: throw FirebaseFirestoreException("NOT_FOUND: No document to update: $path")
            fields.forEach { (k, v) -> writePath(doc, k, v) }
        }
    }

    internal fun deleteOp(): (Docs) -> Unit = { docs -> docs.remove(path) }

    private fun write(op: (Docs) -> Unit) = db.commit(listOf(op))

    override fun equals(other: Any?) = other is DocumentReference && other.path == path
    override fun hashCode() = path.hashCode()
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val colPath: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val max: Long? = null,
    private val after: DocumentSnapshot? = null
) {
    /**
     * Only DESCENDING exists here; Firestore's Query.Direction also has ASCENDING.
     */
    enum class Direction { DESCENDING }

    private fun copy(
        filter: ((Map<String, Any?>) -> Boolean)? = null,
        order: Pair<String, Direction>? = null,
        max: Long? = this.max,
        after: DocumentSnapshot? = this.after
    ) = Query(db, colPath, filters + listOfNotNull(filter), orders + listOfNotNull(order), max, after)

    fun whereEqualTo(field: String, value: Any?): Query {
        val v = normalize(value)
        return copy(filter = { d -> valuesEqual(readPath(d, field), v) })
    }

    fun whereArrayContains(field: String, value: Any): Query {
        val v = normalize(value)
        return copy(filter = { d -> (readPath(d, field) as? List<*>)?.any { valuesEqual(it, v) } == true })
    }

    fun whereGreaterThan(field: String, value: Any): Query {
        val v = normalize(value)
        return copy(filter = { d ->
            val x = readPath(d, field)
            x != null && (x is Number) == (v is Number) && compareValues(x, v) > 0
        })
    }

    fun orderBy(field: String, direction: Direction): Query =
        copy(order = field to direction, filter = { d -> readPath(d, field) != null })

    fun limit(limit: Long): Query = copy(max = limit)

    fun startAfter(snapshot: DocumentSnapshot): Query = copy(after = snapshot)

    fun get(): Task<QuerySnapshot> = Tasks.forResult(QuerySnapshot(run()))

    fun count() = AggregateQuery(this)

    fun addSnapshotListener(listener: (QuerySnapshot?, FirebaseFirestoreException?) -> Unit): ListenerRegistration =
        db.listen({ QuerySnapshot(run()) }) { listener(it as QuerySnapshot, null) }

    private fun compare(a: DocumentSnapshot, b: DocumentSnapshot): Int {
        for ((field, dir) in orders) {
            val c = compareValues(readPath(a.dataMap, field), readPath(b.dataMap, field))
            if (c != 0) return if (dir == Direction.DESCENDING) -c else c
        }
        val c = a.id.compareTo(b.id)
        return if (orders.lastOrNull()?.second == Direction.DESCENDING) -c else c
    }

    internal fun run(): List<QueryDocumentSnapshot> {
        val all = synchronized(db.lock) {
            db.docs.filterKeys { it.startsWith("$colPath/") && '/' !in it.substring(colPath.length + 1) }
                .map { (p, d) -> QueryDocumentSnapshot(DocumentReference(db, p), deepCopy(d)) }
        }
        var list = all.filter { s -> filters.all { it(s.dataMap!!) } }.sortedWith { a, b -> compare(a, b) }
        after?.let { cursor -> list = list.filter { compare(it, cursor) > 0 } }
        return max?.let { list.take(it.toInt()) } ?: list
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, val path: String) : Query(db, path) {
    fun document(documentPath: String) = DocumentReference(db, "$path/${documentPath.trim('/')}")

    fun add(data: Any): Task<DocumentReference> {
        val ref = document(newId())
        val done = ref.set(data)
        return if (done.isSuccessful) Tasks.forResult(ref) else Tasks.forException(done.exception!!)
    }

    private fun newId(): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        return (1..20).map { chars[random.nextInt(chars.length)] }.joinToString("")
    }

    private companion object {
        val random = java.security.SecureRandom()
    }
}

open class DocumentSnapshot internal constructor(val reference: DocumentReference, internal val dataMap: Map<String, Any?>?) {
    val id: String get() = reference.id

    fun exists() = dataMap != null

    operator fun get(field: String): Any? = readPath(dataMap, field)

    fun getString(field: String): String? = get(field) as? String

    fun getLong(field: String): Long? = (get(field) as? Number)?.toLong()

    fun getDouble(field: String): Double? = (get(field) as? Number)?.toDouble()

    fun getBoolean(field: String): Boolean? = get(field) as? Boolean

    open fun <T> toObject(valueType: Class<T>): T? = dataMap?.let { mapToObject(it, valueType) }
}

class QueryDocumentSnapshot internal constructor(reference: DocumentReference, data: Map<String, Any?>) :
    DocumentSnapshot(reference, data) {
    override fun <T> toObject(valueType: Class<T>): T = mapToObject(dataMap!!, valueType)
}

class QuerySnapshot internal constructor(private val docs: List<QueryDocumentSnapshot>) : Iterable<QueryDocumentSnapshot> {
    val documents: List<DocumentSnapshot> get() = docs

    val isEmpty: Boolean get() = docs.isEmpty()

    fun size() = docs.size

    override fun iterator() = docs.iterator()
}

/**
 * Only delete is offered here; Firestore's WriteBatch also has set and update.
 */
class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val ops = mutableListOf<(Docs) -> Unit>()

    fun delete(documentRef: DocumentReference) = apply { ops += documentRef.deleteOp() }

    fun commit(): Task<Void> = db.commit(ops)
}

/**
 * Reads here see the current data at once and nothing is retried, whereas Firestore can rerun a
 * transaction when the documents it read change before commit.
 */
class Transaction internal constructor() {
    internal val ops = mutableListOf<(Docs) -> Unit>()

    fun get(documentRef: DocumentReference): DocumentSnapshot = documentRef.snapshot()

    fun set(documentRef: DocumentReference, data: Any, options: SetOptions) =
        apply { ops += documentRef.setOp(data, options) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>) =
        apply { ops += documentRef.updateOp(data) }
}
