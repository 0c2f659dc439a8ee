// Stand-in, not the Firebase SDK: a small in-memory document store with the calls the app makes.
// Collections hold documents; queries filter (whereEqualTo, whereIn), order and limit over the
// stored documents, in document id order unless ordered by a field (documents without it are left
// out); snapshot listeners fire at once and again on every write to their collection.
// At start it loads the seed file's "collections" (collection -> document id -> fields), except
// orders and entitlements, with every user unpaid: only tests set a user paid.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.StandInSeed
import com.google.firebase.Timestamp
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseFirestore private constructor() {
    internal val store = ConcurrentHashMap<String, MutableMap<String, Map<String, Any?>>>()
    internal val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<Query>>()

    init {
        @Suppress("UNCHECKED_CAST")
        (StandInSeed.load()["collections"] as? Map<String, Map<String, Map<String, Any?>>>)?.forEach { (name, docs) ->
            if (name != "orders" && name != "entitlements") docs.forEach { (id, fields) ->
                docs(name)[id] = if (name != "users") fields
                    else fields - "subscriptionExpiresAt" + mapOf("subscriptionStatus" to "none", "planId" to "")
            }
        }
    }

    internal fun docs(path: String): MutableMap<String, Map<String, Any?>> =
        store.getOrPut(path) { java.util.Collections.synchronizedMap(LinkedHashMap()) }

    fun collection(path: String): CollectionReference = CollectionReference(this, path)

    companion object {
        private val shared by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared
    }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

class FirebaseFirestoreException(message: String) : Exception(message)

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val order: String? = null,
    private val max: Long? = null,
) {
    enum class Direction { ASCENDING }

    internal var listener: EventListener<QuerySnapshot>? = null

    fun whereEqualTo(field: String, value: Any?): Query =
        Query(db, path, filters + { same(it[field], value) }, order, max)

    fun whereIn(field: String, values: List<Any?>): Query =
        Query(db, path, filters + { doc -> values.any { same(doc[field], it) } }, order, max)

    /**
     * The direction is ignored, and Direction has only ASCENDING, so results always sort
     * ascending; Firestore also offers DESCENDING.
     */
    fun orderBy(field: String, direction: Direction): Query =
        Query(db, path, filters, field, max)

    fun limit(limit: Long): Query = Query(db, path, filters, order, limit)

    /**
     * The task is already complete; Firestore's get() completes asynchronously.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    /**
     * Returns nothing, so a listener can't be removed and fires on every later write to its
     * collection; Firestore returns a ListenerRegistration and fires only when the query's results
     * change.
     */
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>) {
        val registered = Query(db, path, filters, order, max).also { it.listener = listener }
        db.listeners.getOrPut(path) { CopyOnWriteArrayList() } += registered
        listener.onEvent(registered.snapshot(), null)
    }

    internal fun snapshot(): QuerySnapshot {
        var docs = synchronized(db.docs(path)) { db.docs(path).entries.map { DocumentSnapshot(it.key, it.value) } }
            .filter { doc -> filters.all { it(doc.data!!) } }.sortedBy { it.id }
        order?.let { field ->
            docs = docs.filter { it.data!!.containsKey(field) }.sortedWith(compareBy(nullsFirst<Comparable<Any>>()) {
                @Suppress("UNCHECKED_CAST")
                (it.get(field) as? Number)?.toDouble() as Comparable<Any>? ?: it.get(field) as? Comparable<Any>
            })
        }
        max?.let { docs = docs.take(it.toInt()) }
        return QuerySnapshot(docs)
    }

    private fun same(a: Any?, b: Any?): Boolean =
        if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document(id: String): DocumentReference = DocumentReference(db, path, id)
}

class DocumentReference internal constructor(
    private val db: FirebaseFirestore,
    private val collectionPath: String,
    private val id: String,
) {
    fun collection(path: String): CollectionReference = CollectionReference(db, "$collectionPath/$id/$path")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(id, db.docs(collectionPath)[id]))

    /** Replaces the whole document; a FieldValue.serverTimestamp() becomes the time of the write. */
    fun set(data: Map<String, Any?>): Task<Void> {
        db.docs(collectionPath)[id] = data.mapValues { (_, v) -> if (v is FieldValue) Timestamp.now() else v }
        db.listeners[collectionPath]?.forEach { q -> q.listener?.onEvent(q.snapshot(), null) }
        return Tasks.forResult(null)
    }
}

class DocumentSnapshot internal constructor(val id: String, val data: Map<String, Any?>?) {
    fun get(field: String): Any? = data?.get(field)
    fun getString(field: String): String? = get(field) as? String
    fun getLong(field: String): Long? = (get(field) as? Number)?.toLong()
    fun getBoolean(field: String): Boolean? = get(field) as? Boolean
    fun getTimestamp(field: String): Timestamp? = get(field) as? Timestamp
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

abstract class FieldValue private constructor() {
    private object ServerTimestamp : FieldValue()

    companion object {
        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerTimestamp
    }
}
