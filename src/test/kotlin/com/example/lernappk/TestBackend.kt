package com.example.lernappk

import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** Test access to the stand-in backend: fresh data, own accounts, and the main looper's queue. */
object TestBackend {
    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()

    /** Seed data only, nobody signed in. */
    fun reset() {
        FirebaseAuth.getInstance().signOut()
        db.clearPersistence()
        idle()
    }

    /** Registers and signs in a new account with a users/{uid} document holding [fields]; returns the uid. */
    fun signInNewUser(fields: Map<String, Any?> = emptyMap()): String {
        val email = "t" + UUID.randomUUID().toString().take(8) + "@test.ch"
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "geheim123").result.user!!.uid
        db.collection("users").document(uid).set(mapOf("email" to email, "name" to "Testi", "xp" to 0, "level" to 1) + fields)
        return uid
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun user(uid: String): DocumentSnapshot {
        var snap: DocumentSnapshot? = null
        db.collection("users").document(uid).get().addOnSuccessListener { snap = it }
        idle()
        return snap!!
    }
}
