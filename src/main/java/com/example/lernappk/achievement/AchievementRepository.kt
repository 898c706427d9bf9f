/*
 * Records an unlocked achievement for the signed-in user in users/{uid}/achievements. The title is
 * used as the document id, so a repeated title overwrites the same document. Without a user,
 * nothing is written.
 */
package com.example.lernappk.achievement

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

class AchievementRepository {
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    fun unlockAchievement(title: String, description: String) {
        val user = auth.currentUser ?: return
        val achievement = hashMapOf(
            "title" to title,
            "description" to description,
            "unlocked" to true
        )
        db.collection("users")
            .document(user.uid)
            .collection("achievements")
            .document(title)
            .set(achievement)
    }
}
