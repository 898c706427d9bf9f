package com.example.lernappk.data.user

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

class UserRepository {
    private val db = FirebaseFirestore.getInstance()

    /**
     * Schreibt XP gut. Münzen kommen 1:1 mit den XP (ohne gespeicherte Münzen zählen die XP),
     * das Level folgt aus den neuen XP.
     */
    fun addXp(amount: Int, onDone: () -> Unit = {}) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return onDone()
        val ref = db.collection("users").document(uid)
        db.runTransaction { tx ->
            val doc = tx.get(ref)
            val xp = (doc.getLong("xp") ?: 0L) + amount
            val coins = (doc.getLong("coins") ?: doc.getLong("xp") ?: 0L) + amount
            tx.set(ref, mapOf("xp" to xp, "coins" to coins, "level" to LevelSystem.levelForXp(xp.toInt())), SetOptions.merge())
        }.addOnCompleteListener { onDone() }
    }
}
