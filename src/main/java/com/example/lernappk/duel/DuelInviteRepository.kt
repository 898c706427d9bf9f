/*
 * Keeps one duel invite per recipient in Firestore, in a document named by their uid. Senders
 * write into the recipient's document, the recipient listens to their own document as a
 * DuelInviteRow, and clearing deletes it.
 */
package com.example.lernappk.duel

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

class DuelInviteRepository {
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    fun send(toUid: String, fromName: String, code: String, label: String) {
        // With nobody signed in, nothing is written and the caller gets no signal.
        val uid = auth.currentUser?.uid ?: return
        // set replaces the whole document, so a newer invite overwrites an older one.
        db.collection("duelInvites").document(toUid).set(
            mapOf(
                "from" to uid,
                "fromName" to fromName,
                "code" to code,
                "label" to label,
                "createdAt" to System.currentTimeMillis(),
            ),
        )
    }

    fun listen(onChange: (DuelInviteRow?) -> Unit): ListenerRegistration? {
        // Returns null without a user, so callers may have no registration to remove.
        val uid = auth.currentUser?.uid ?: return null
        return db.collection("duelInvites").document(uid)
            .addSnapshotListener { doc, _ ->
                if (doc == null || !doc.exists()) {
                    onChange(null)
                    return@addSnapshotListener
                }
                onChange(
                    DuelInviteRow(
                        from = doc.getString("from") ?: "",
                        fromName = doc.getString("fromName") ?: "",
                        code = doc.getString("code") ?: "",
                        label = doc.getString("label") ?: "",
                        createdAt = doc.getLong("createdAt") ?: 0L,
                    ),
                )
            }
    }

    fun clear() {
        val uid = auth.currentUser?.uid ?: return
        db.collection("duelInvites").document(uid).delete()
    }
}
