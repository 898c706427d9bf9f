/*
 * Reads and writes the Primar area's Firestore data: the signed-in user's children, the round
 * statistics and wrong answers stored under each child, and the user's own topics. Results reach
 * callers only through onDone callbacks attached as success listeners, so a callback runs only
 * when its task succeeds. saveRunde and saveFehler report nothing back. The uid getter is read on
 * every call. Methods that need it stop when nobody is signed in: the loaders hand over an empty
 * list, and the savers return without calling onDone.
 */
package com.example.lernappk.primar

import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

/**
 * Firestore des Primar-Bereichs:
 * primar_kinder/{kidId} (uid der Eltern, vorname, alter, geschlecht, photoUrl, avatarPaidImages),
 * primar_kinder/{kidId}/statistik/{klasse_fach_thema} (StatRow), primar_kinder/{kidId}/fehler/{auto} (WrongRow),
 * primar_themen/{id} (uid, klasse, fach, titel, sub, aufgaben = Liste von PrimarAufgabe).
 */
class PrimarRepository {
    private val db = FirebaseFirestore.getInstance()
    private val kinder = db.collection("primar_kinder")
    private val themen = db.collection("primar_themen")
    /**
     * Re-read from FirebaseAuth on each access, so it follows sign-in changes; null while no user
     * is signed in.
     */
    private val uid get() = FirebaseAuth.getInstance().currentUser?.uid

    // ---- Kinder ----

    internal fun loadKinder(onDone: (List<KindRow>) -> Unit) {
        val uid = uid ?: return onDone(emptyList())
        // Missing fields fall back to empty text, a null age and a zero image count. The list is
        // sorted by lower-cased first name, so "anna" comes before "Ben" regardless of case.
        kinder.whereEqualTo("uid", uid).get().addOnSuccessListener { r ->
            onDone(r.map { d ->
                KindRow(d.id, d.getString("vorname") ?: "", d.getLong("alter")?.toInt(), d.getString("geschlecht") ?: "",
                    d.getString("photoUrl") ?: "", d.getLong("avatarPaidImages")?.toInt() ?: 0)
            }.sortedBy { it.vorname.lowercase() })
        }
    }

    /** id null legt ein neues Kind an; Foto und Bildzähler bleiben beim Bearbeiten erhalten. */
    fun saveKind(id: String?, vorname: String, alter: Int?, geschlecht: String, onDone: () -> Unit) {
        val uid = uid ?: return
        val data = mapOf("uid" to uid, "vorname" to vorname, "alter" to alter, "geschlecht" to geschlecht)
        // A new child is added under an auto id with an empty photoUrl and zero avatarPaidImages;
        // an edit merges data alone into the existing document.
        if (id == null) kinder.add(data + mapOf("photoUrl" to "", "avatarPaidImages" to 0)).addOnSuccessListener { onDone() }
        else kinder.document(id).set(data, SetOptions.merge()).addOnSuccessListener { onDone() }
    }

    fun deleteKind(id: String, onDone: () -> Unit) {
        val kind = kinder.document(id)
        // Firestore does not delete subcollections with their parent. So both subcollections are
        // read first, all their documents are deleted in parallel through whenAll, and the child
        // document is removed last. onDone runs only after that final delete succeeds.
        kind.collection("statistik").get().onSuccessTask { s ->
            kind.collection("fehler").get().onSuccessTask { f ->
                Tasks.whenAll((s.documents + f.documents).map { it.reference.delete() })
            }
        }.addOnSuccessListener { kind.delete().addOnSuccessListener { onDone() } }
    }

    // ---- Ergebnisse des aktiven Kindes ----

    /** Zählt eine gespielte Runde zur Statistik des Themas hinzu. */
    fun saveRunde(kindId: String, kindName: String, klasse: Int, fach: String, thema: String, themaName: String, richtig: Int, gesamt: Int) {
        // One document per class, subject and topic, e.g. "2_deutsch_abc". With merge and
        // increment the counters add up across rounds: two rounds of 7 right out of 10 leave
        // richtig 14, gesamt 20 and runden 2. The name fields and zuletzt are simply overwritten.
        kinder.document(kindId).collection("statistik").document("${klasse}_${fach}_$thema").set(mapOf(
            "kindId" to kindId, "kindName" to kindName, "fach" to fach, "thema" to thema, "themaName" to themaName,
            "klasse" to klasse, "richtig" to FieldValue.increment(richtig.toLong()),
            "gesamt" to FieldValue.increment(gesamt.toLong()), "runden" to FieldValue.increment(1),
            "zuletzt" to System.currentTimeMillis(),
        ), SetOptions.merge())
    }

    /**
     * Each wrong answer becomes its own auto-id document, so the same mistake made twice is stored
     * twice.
     */
    fun saveFehler(kindId: String, kindName: String, klasse: Int, fach: String, frage: String, loesung: String) {
        kinder.document(kindId).collection("fehler").add(mapOf(
            "kindId" to kindId, "kindName" to kindName, "fach" to fach, "klasse" to klasse,
            "frage" to frage, "loesung" to loesung, "ts" to System.currentTimeMillis(),
        ))
    }

    internal fun loadAuswertung(kindId: String, onDone: (List<StatRow>, List<WrongRow>) -> Unit) {
        val kind = kinder.document(kindId)
        // statistik is read before fehler, and onDone is called once with both lists; the
        // statistik document id becomes the first StatRow field.
        kind.collection("statistik").get().addOnSuccessListener { s ->
            val stats = s.map { d ->
                StatRow(d.id, kindId, d.getString("fach") ?: "", d.getString("thema") ?: "", d.getString("themaName") ?: "",
                    d.getLong("klasse")?.toInt() ?: 0, d.getLong("richtig")?.toInt() ?: 0, d.getLong("gesamt")?.toInt() ?: 0,
                    d.getLong("runden")?.toInt() ?: 0, d.getString("kindName") ?: "", d.getLong("zuletzt") ?: 0L)
            }
            kind.collection("fehler").get().addOnSuccessListener { f ->
                onDone(stats, f.map { d ->
                    WrongRow(kindId, d.getString("kindName") ?: "", d.getString("fach") ?: "", d.getLong("klasse")?.toInt() ?: 0,
                        d.getString("frage") ?: "", d.getString("loesung") ?: "", d.getLong("ts") ?: 0L)
                })
            }
        }
    }

    // ---- Eigene Themen einer Klasse ----

    internal fun loadThemen(klasse: Int, fach: String, onDone: (List<ThemaRef>) -> Unit) {
        val uid = uid ?: return onDone(emptyList())
        // All three equality filters must match; titles are sorted case-insensitively, as in
        // loadKinder.
        themen.whereEqualTo("uid", uid).whereEqualTo("klasse", klasse).whereEqualTo("fach", fach).get()
            .addOnSuccessListener { r ->
                onDone(r.map { ThemaRef(it.id, it.getString("titel") ?: "", it.getString("sub") ?: "") }.sortedBy { it.titel.lowercase() })
            }
    }

    /** Liefert Titel, Untertitel und Aufgaben; null, wenn das Thema fehlt. */
    fun loadThema(id: String, onDone: (Triple<String, String, List<PrimarAufgabe>>?) -> Unit) {
        themen.document(id).get().addOnSuccessListener { d ->
            if (!d.exists()) return@addOnSuccessListener onDone(null)
            // Entries that are not maps are dropped, and answer options are turned into text.
            // Numbers are read as Number because Firestore hands back integers as Long. A missing
            // clockHour becomes -1, which PrimarThemaScreen treats as a task without a clock.
            val aufgaben = (d.get("aufgaben") as? List<*>).orEmpty().mapNotNull { it as? Map<*, *> }.map { m ->
                PrimarAufgabe(
                    m["frage"] as? String ?: "", m["loesung"] as? String ?: "",
                    (m["antworten"] as? List<*>).orEmpty().map { it.toString() }, (m["richtig"] as? Number)?.toInt() ?: 0,
                    (m["clockHour"] as? Number)?.toInt() ?: -1, (m["clockMinute"] as? Number)?.toInt() ?: 0,
                )
            }
            onDone(Triple(d.getString("titel") ?: "", d.getString("sub") ?: "", aufgaben))
        }
    }

    /** id null legt ein neues Thema an. */
    fun saveThema(id: String?, klasse: Int, fach: String, titel: String, sub: String, aufgaben: List<PrimarAufgabe>, onDone: () -> Unit) {
        val uid = uid ?: return
        val data = mapOf("uid" to uid, "klasse" to klasse, "fach" to fach, "titel" to titel, "sub" to sub, "aufgaben" to aufgaben)
        // An existing topic is replaced by set without merge, so any field not in data is removed
        // from the stored document.
        if (id == null) themen.add(data).addOnSuccessListener { onDone() }
        else themen.document(id).set(data).addOnSuccessListener { onDone() }
    }
}
