/*
 * STAND-IN for Cloud Firestore (com.google.firebase.firestore), which no registry here serves.
 * A small working in-memory document database with only the members the app calls. It starts
 * with the seed data of firestore-seed.json (stubs/, on the class path). Every call completes its
 * Task at once; Task listeners and snapshot listeners run later on the main looper.
 */
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONArray
import org.json.JSONObject

class FirebaseFirestore private constructor() {
    internal val lock = Any()
    /** Document path ("users/u1", "users/u1/quizHistory/x") to its fields. */
    internal val docs = java.util.TreeMap<String, MutableMap<String, Any?>>()
    internal val listeners = mutableListOf<SnapshotListener>()

    init { loadSeed() }

    fun collection(path: String) = CollectionReference(this, path.trim('/'))

    fun batch() = WriteBatch(this)

    /**
     * Runs the function once under one lock, so it never conflicts or retries. Firestore reruns a
     * transaction function when the documents it read change before the commit.
     */
    fun <T> runTransaction(function: (Transaction) -> T): Task<T> = try {
        val tx = Transaction()
        val result = synchronized(lock) { function(tx).also { write(tx.ops) } }
        Tasks.forResult(result)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    /** Drops every document and loads the seed data again (a fresh start); listeners stay and see it. */
    fun clearPersistence(): Task<Void> {
        // Firestore's clearPersistence only empties the local cache and fails while the instance
        // is running. This one may be called at any time and resets the stored data itself.
        val active = synchronized(lock) { docs.clear(); loadSeed(); listeners.toList() }
        active.forEach { it.refresh() }
        return Tasks.forResult(null)
    }

    /** Applies [ops] atomically, then tells the snapshot listeners whose results changed. */
    internal fun write(ops: List<(MutableMap<String, MutableMap<String, Any?>>) -> Unit>) {
        val active = synchronized(lock) {
            val copy = java.util.TreeMap<String, MutableMap<String, Any?>>()
            docs.forEach { (k, v) -> copy[k] = deepCopy(v) }
            ops.forEach { it(copy) }
            docs.clear(); docs.putAll(copy)
            listeners.toList()
        }
        active.forEach { it.refresh() }
    }

    private fun loadSeed() {
        val text = FirebaseFirestore::class.java.getResourceAsStream("/firestore-seed.json")
            ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: return
        val root = JSONObject(text)
        for (col in root.keys()) {
            val entries = root.getJSONObject(col)
            for (id in entries.keys()) {
                @Suppress("UNCHECKED_CAST")
                docs["$col/$id"] = fromJson(entries.getJSONObject(id)) as MutableMap<String, Any?>
            }
        }
    }

    private fun fromJson(v: Any?): Any? = when (v) {
        is JSONObject -> LinkedHashMap<String, Any?>().also { m -> v.keys().forEach { m[it] = fromJson(v.get(it)) } }
        is JSONArray -> (0 until v.length()).map { fromJson(v.get(it)) }
        JSONObject.NULL -> null
        else -> normalize(v)
    }

    companion object {
        private val shared by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared
    }
}

class FirebaseFirestoreException(message: String) : Exception(message)

class SetOptions private constructor() {
    companion object {
        @JvmStatic
        fun merge() = SetOptions()
    }
}

/** Write-time transforms; they act on the stored value when a write is applied. */
abstract class FieldValue internal constructor() {
    internal abstract fun apply(old: Any?): Any?

    companion object {
        @JvmStatic
        fun increment(l: Long): FieldValue = object : FieldValue() {
            override fun apply(old: Any?): Any? = when (old) {
                is Long -> old + l
                is Number -> old.toDouble() + l
                else -> l
            }
        }

        @JvmStatic
        fun arrayUnion(vararg elements: Any?): FieldValue = object : FieldValue() {
            override fun apply(old: Any?): Any? {
                val list = (old as? List<*>)?.toMutableList() ?: mutableListOf()
                elements.map { normalize(it) }.forEach { e -> if (list.none { valuesEqual(it, e) }) list.add(e) }
                return list
            }
        }
    }
}

enum class AggregateSource { SERVER }

class AggregateQuery internal constructor(private val query: Query) {
    /**
     * The source argument is ignored, and the count comes from running the query over memory,
     * whereas AggregateSource.SERVER in Firestore asks the backend.
     */
    fun get(source: AggregateSource): Task<AggregateQuerySnapshot> =
        Tasks.forResult(AggregateQuerySnapshot(query.run().size.toLong()))
}

class AggregateQuerySnapshot internal constructor(val count: Long)

fun interface ListenerRegistration {
    fun remove()
}

internal class SnapshotListener(
    private val db: FirebaseFirestore,
    private val compute: () -> Any,
    private val deliver: (Any) -> Unit
) : ListenerRegistration {
    @Volatile private var removed = false
    private var last: Any? = null

    /** Posts the current result to the main looper unless it equals the one last posted. */
    fun refresh() {
        val now = synchronized(db.lock) { compute() }
        val key = when (now) {
            is DocumentSnapshot -> listOf(now.dataMap)
            is QuerySnapshot -> now.documents.map { it.id to it.dataMap }
            else -> now
        }
        synchronized(this) {
            if (removed || key == last) return
            last = key
        }
        mainHandler.post { if (!removed) deliver(now) }
    }

    override fun remove() {
        removed = true
        synchronized(db.lock) { db.listeners.remove(this) }
    }
}

internal val mainHandler by lazy { Handler(Looper.getMainLooper()) }

internal fun FirebaseFirestore.listen(compute: () -> Any, deliver: (Any) -> Unit): ListenerRegistration {
    val l = SnapshotListener(this, compute, deliver)
    synchronized(lock) { listeners.add(l) }
    l.refresh()
    return l
}

// ---------------------------------------------------------------------------------------------
// Values: numbers are kept as Long / Double, objects as maps of their fields.

internal fun normalize(v: Any?): Any? = when (v) {
    null, is String, is Boolean, is Long, is Double, is FieldValue, is DocumentReference -> v
    is Int -> v.toLong()
    is Short -> v.toLong()
    is Byte -> v.toLong()
    is Float -> v.toDouble()
    is Number -> v.toDouble()
    is CharSequence -> v.toString()
    is Enum<*> -> v.name
    is Map<*, *> -> LinkedHashMap<String, Any?>().also { m -> v.forEach { (k, x) -> m[k.toString()] = normalize(x) } }
    is Iterable<*> -> v.map { normalize(it) }
    is Array<*> -> v.map { normalize(it) }
    else -> objectToMap(v)
}

private fun objectToMap(o: Any): Map<String, Any?> {
    val m = LinkedHashMap<String, Any?>()
    var c: Class<*>? = o.javaClass
    while (c != null && c != Any::class.java) {
        // Reads every declared instance field, private ones too, while Firestore maps objects
        // through public getters and public fields.
        for (f in c.declaredFields) {
            if (java.lang.reflect.Modifier.isStatic(f.modifiers) || f.isSynthetic) continue
            f.isAccessible = true
            m.putIfAbsent(f.name, normalize(f.get(o)))
        }
        c = c.superclass
    }
    return m
}

@Suppress("UNCHECKED_CAST")
internal fun deepCopy(m: Map<String, Any?>): MutableMap<String, Any?> = normalize(m) as MutableMap<String, Any?>

internal fun <T> mapToObject(m: Map<String, Any?>, clazz: Class<T>): T {
    val obj = clazz.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    var c: Class<*>? = clazz
    while (c != null && c != Any::class.java) {
        for (f in c.declaredFields) {
            if (java.lang.reflect.Modifier.isStatic(f.modifiers) || !m.containsKey(f.name)) continue
            // A value of the wrong type for a field is skipped and the field keeps its default,
            // where Firestore's toObject throws on such a mismatch.
            val v = convert(m[f.name], f.type) ?: continue
            f.isAccessible = true
            f.set(obj, v)
        }
        c = c.superclass
    }
    return obj
}

private fun convert(v: Any?, type: Class<*>): Any? = when (type) {
    Int::class.javaPrimitiveType, Int::class.javaObjectType -> (v as? Number)?.toInt()
    Long::class.javaPrimitiveType, Long::class.javaObjectType -> (v as? Number)?.toLong()
    Double::class.javaPrimitiveType, Double::class.javaObjectType -> (v as? Number)?.toDouble()
    Float::class.javaPrimitiveType, Float::class.javaObjectType -> (v as? Number)?.toFloat()
    Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> v as? Boolean
    String::class.java -> v as? String
    else -> if (type.isInstance(v)) v else null
}

internal fun valuesEqual(a: Any?, b: Any?): Boolean =
    if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

/** Firestore's order across types: null, booleans, numbers, strings, then the rest. */
internal fun compareValues(a: Any?, b: Any?): Int {
    // All types outside these four rank equal. Firestore also orders timestamps, references,
    // arrays and maps, and it places timestamps before strings.
    fun rank(v: Any?) = when (v) { null -> 0; is Boolean -> 1; is Number -> 2; is String -> 3; else -> 4 }
    val ra = rank(a); val rb = rank(b)
    if (ra != rb) return ra.compareTo(rb)
    return when (a) {
        is Boolean -> a.compareTo(b as Boolean)
        is Number -> if (a is Long && b is Long) a.compareTo(b) else a.toDouble().compareTo((b as Number).toDouble())
        is String -> a.compareTo(b as String)
        else -> 0
    }
}

/** Reads a dotted field path ("questStats.quizDone") from nested maps. */
internal fun readPath(data: Map<String, Any?>?, path: String): Any? {
    var cur: Any? = data
    for (part in path.split('.')) cur = (cur as? Map<*, *>)?.get(part) ?: return null
    return cur
}

/** Writes a dotted field path, creating parent maps; FieldValues act on the old value. */
@Suppress("UNCHECKED_CAST")
internal fun writePath(data: MutableMap<String, Any?>, path: String, value: Any?) {
    val parts = path.split('.')
    var cur = data
    for (p in parts.dropLast(1)) {
        val next = cur[p] as? MutableMap<String, Any?> ?: LinkedHashMap<String, Any?>().also { cur[p] = it }
        cur = next
    }
    cur[parts.last()] = resolve(cur[parts.last()], value)
}

/** Merges [value] into [old] as SetOptions.merge() does: nested maps merge, the rest replaces. */
@Suppress("UNCHECKED_CAST")
internal fun resolve(old: Any?, value: Any?, merge: Boolean = false): Any? = when {
    value is FieldValue -> value.apply(old)
    value is Map<*, *> -> {
        val out = if (merge && old is Map<*, *>) LinkedHashMap(old as Map<String, Any?>) else LinkedHashMap()
        (value as Map<String, Any?>).forEach { (k, v) -> out[k] = resolve(out[k], v, merge) }
        out
    }
    else -> value
}
