/*
 * Reads and writes the signed-in user's shop data in the Firestore document users/{uid}, and
 * reports results through callbacks. load maps that document into a ShopState, while the other
 * writers update single fields by dot path. buy goes through the shopBuy callable function instead
 * of writing coins or ownership itself. Every method needs a current user and otherwise calls its
 * callback at once. Background art and the banner slot stay exclusive because each writer clears
 * the other field in the same update.
 */
package com.example.lernappk.shop

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions

class ShopRepository {
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    fun load(onResult: (ShopState) -> Unit) {
        val uid = auth.currentUser?.uid ?: return onResult(ShopState())
        // Fields are read defensively: coins falls back to xp and then 0, and level falls back to
        // 1. Lists keep only String elements and equipped keeps only String pairs. A failed read
        // also yields a default ShopState, so callers cannot tell failure from an empty profile.
        db.collection("users").document(uid).get()
            .addOnSuccessListener { d ->
                onResult(
                    ShopState(
                        coins = d.getLong("coins") ?: d.getLong("xp") ?: 0L,
                        owned = (d.get("shopOwned") as? List<*>)
                            ?.filterIsInstance<String>() ?: emptyList(),
                        equipped = (d.get("equipped") as? Map<*, *>)
                            ?.mapNotNull { (k, v) -> if (k is String && v is String) k to v else null }
                            ?.toMap() ?: emptyMap(),
                        level = d.getLong("level")?.toInt() ?: 1,
                        pokalShowcase = (d.get("pokalShowcase") as? List<*>)
                            ?.filterIsInstance<String>() ?: emptyList(),
                        kunstShowcase = (d.get("kunstShowcase") as? List<*>)
                            ?.filterIsInstance<String>() ?: emptyList(),
                        bgArt = d.getString("bgArt") ?: ""
                    )
                )
            }
            .addOnFailureListener { onResult(ShopState()) }
    }

    /** Setzt die 3-Vitrinen-Reihenfolge (Pokal-Ids). */
    fun setPokalShowcase(ids: List<String>, onDone: () -> Unit = {}) {
        // Blank ids are dropped before the first three are kept, e.g. [a, "", b, c, d] stores [a,
        // b, c]. onDone runs on success and failure alike.
        val uid = auth.currentUser?.uid ?: return onDone()
        db.collection("users").document(uid)
            .update("pokalShowcase", ids.filter { it.isNotBlank() }.take(3))
            .addOnCompleteListener { onDone() }
    }

    /** Setzt die Schaufenster-Reihenfolge der Kunst. */
    fun setKunstShowcase(ids: List<String>, onDone: () -> Unit = {}) {
        val uid = auth.currentUser?.uid ?: return onDone()
        db.collection("users").document(uid)
            .update("kunstShowcase", ids.filter { it.isNotBlank() }.take(3))
            .addOnCompleteListener { onDone() }
    }

    /** Wählt das Hintergrundbild (oder "" = keins). Schließt den Banner-Slot
        gegenseitig aus — Kunst ersetzt den Banner. */
    fun setBgArt(id: String?, onDone: () -> Unit = {}) {
        val uid = auth.currentUser?.uid ?: return onDone()
        // A null id becomes "", which clears the background. Only a non-blank id also clears the
        // banner, and both fields change in one update.
        val upd = hashMapOf<String, Any>("bgArt" to (id ?: ""))
        if (!id.isNullOrBlank()) upd["equipped.banner"] = "" // Banner-Slot exklusiv zu Kunst
        db.collection("users").document(uid).update(upd)
            .addOnCompleteListener { onDone() }
    }

    /** Kauf serverseitig über die Cloud Function shopBuy. */
    fun buy(item: ShopItem, onResult: (String) -> Unit) {
        // Only the signed-in check happens here; the uid is not sent with the request.
        auth.currentUser?.uid ?: return onResult("error")
        FirebaseFunctions.getInstance("us-central1")
            .getHttpsCallable("shopBuy")
            .call(hashMapOf("itemId" to item.id))
            .addOnSuccessListener { res ->
                val m = res.data as? Map<*, *>
                // A non-map response gives "error" and ok == true gives "ok". Otherwise the
                // server's reason string is passed on, so {ok: false} without a reason yields
                // "error".
                if (m == null) onResult("error")
                else if (m["ok"] == true) onResult("ok")
                else onResult(m["reason"] as? String ?: "error")
            }
            .addOnFailureListener { onResult("error") }
    }

    /** Ausrüsten. Kunst-Hintergrund (bgArt) und Profil-Banner (equipped.banner) schließen
        sich gegenseitig aus — ein gesetzter Banner räumt den Hintergrund (""). */
    fun equip(item: ShopItem, onDone: () -> Unit) {
        val uid = auth.currentUser?.uid ?: return onDone()
        // For example, cat "banner" with id "b1" writes equipped.banner = "b1" and clears bgArt,
        // leaving other slots untouched.
        val upd = hashMapOf<String, Any>("equipped.${item.cat}" to item.id)
        if (item.cat == "banner") upd["bgArt"] = ""
        db.collection("users").document(uid).update(upd)
            .addOnCompleteListener { onDone() }
    }

    /** Ausrüstung ablegen: leeres String-Feld. */
    fun unequip(cat: String, onDone: () -> Unit) {
        // An empty string marks the slot as free, matching how setBgArt clears the banner. onDone
        // fires even when the update fails.
        val uid = auth.currentUser?.uid ?: return onDone()
        db.collection("users").document(uid).update("equipped.$cat", "")
            .addOnCompleteListener { onDone() }
    }

}
