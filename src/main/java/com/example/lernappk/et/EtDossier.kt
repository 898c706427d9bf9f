/*
 * Saves a self-made ET exercise as a new document in the signed-in user's Firestore dossier
 * collection. save turns the question/answer pairs, plus the circuit totals when present, into one
 * JSON string. It builds a title that includes the task count and reports success or failure once
 * through onDone. save passes fixed arguments to dossierKey, so the section key is the same for
 * every saved exercise.
 */
package com.example.lernappk.et

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.json.JSONArray
import org.json.JSONObject

/**
 * Speichert eine eigene ET-Aufgabe im Dossier.
 * Wird im Bereich "ET-Aufgaben" abgelegt (dossierKey).
 * Nutzt users/{uid}/dossier.
 */
object EtDossier {

    /** Dossier-Bereichskey: Beruf (mit "/" durch "_" ersetzt) + "__" + Jahr. */
    fun dossierKey(profession: String, year: Int): String =
        profession.replace("/", "_") + "__" + year

    /**
     * Speichert die Aufgabe.
     * @param onDone true bei Erfolg, false bei Fehler.
     */
    fun save(
        profession: String,
        year: Int,
        comps: List<EtComp>,
        wires: List<Pair<String, String>>,
        freq: String,
        result: SolveResult?,
        tasks: List<Map<String, String>>,  // [{"q": "...", "a": "..."}]
        onDone: (Boolean) -> Unit
    ) {
        // With no signed-in user, onDone(false) runs at once and nothing is written.
        val user = FirebaseAuth.getInstance().currentUser ?: run { onDone(false); return }
        val uid = user.uid
        val bereichKey = dossierKey("ET-Aufgaben", 0)  // bereich ignoriert, key = "ET-Aufgaben__0"

        // Aufgaben serialisieren
        val tasksArr = JSONArray()
        tasks.forEach { t ->
            tasksArr.put(JSONObject().apply {
                // A missing "q" or "a" entry gives null, and org.json removes a key that is put
                // with null, so that field is absent.
                put("q", t["q"])
                put("a", t["a"])
            })
        }

        // Berechnungsergebnisse anhängen wenn vorhanden
        val dataObj = JSONObject().apply {
            put("tasks", tasksArr)
            // Totals are written only when both result and its totals are non-null, so otherwise
            // the JSON holds just "tasks".
            if (result != null && result.totals != null) {
                put("totals", JSONObject().apply {
                    // org.json's put of a double throws JSONException for NaN or infinite values.
                    put("Itot",   result.totals.itot)
                    put("Zges",   result.totals.zges)
                    put("cosphi", result.totals.cosphi)
                })
            }
        }

        // For example, three tasks give the title "Eigene ET-Aufgabe · 3 Aufgaben", and zero tasks
        // give the bare title.
        val aufgabenCount = tasks.size

        // add creates a new auto-ID document on every call, and etData is stored as a JSON string,
        // not as a nested map.
        FirebaseFirestore.getInstance()
            .collection("users").document(uid)
            .collection("dossier")
            .add(mapOf(
                "bereich"   to bereichKey,
                "typ"       to "et-aufgabe",
                "title"     to "Eigene ET-Aufgabe" + if (aufgabenCount > 0) " · ${aufgabenCount} Aufgaben" else "",
                "etData"    to dataObj.toString(),
                "createdAt" to System.currentTimeMillis()
            ))
            .addOnSuccessListener { onDone(true) }
            .addOnFailureListener  { onDone(false) }
    }
}
