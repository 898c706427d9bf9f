package com.example.lernappk.data.user

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Online-Präsenz: users/{uid}.lastActive (ms) und activity (was der Nutzer gerade lernt).
 * Als online gilt, wer in den letzten 90 s ein Lebenszeichen gegeben hat.
 */
object Presence {
    private const val ONLINE_WINDOW_MS = 90_000L

    /** Was gerade läuft (z. B. der Kurs im Quiz); "" = nichts Bestimmtes. */
    @Volatile
    var activity: String = ""

    /** Lebenszeichen des angemeldeten Nutzers. */
    fun touch() {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        FirebaseFirestore.getInstance().collection("users").document(uid)
            .update(mapOf("lastActive" to System.currentTimeMillis(), "activity" to activity))
    }

    /** App verlassen: sofort offline. */
    fun offline() {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        FirebaseFirestore.getInstance().collection("users").document(uid)
            .update(mapOf("lastActive" to 0L, "activity" to ""))
    }

    fun isOnline(lastActive: Long): Boolean =
        lastActive > 0 && System.currentTimeMillis() - lastActive < ONLINE_WINDOW_MS
}
