/*
 * Manages friend codes, friend requests and friendships for the signed-in Firebase user by reading
 * and writing the Firestore collections "users", "friendRequests" and "friendships". Each public
 * method takes the current uid from FirebaseAuth and reports results only through callbacks once
 * Firestore answers. Sending a request goes from a code lookup (sendRequest) or a uid
 * (sendRequestByUid) through guardAndSend to doSend. Accepting turns a request document into a
 * friendship document keyed by pairId. The "friendsHidden" flag on a user document blocks incoming
 * requests.
 */
package com.example.lernappk.social

import android.util.Log
import com.example.lernappk.quest.QuestRepository
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import kotlin.random.Random

/** Freundes-Zugriff über den Firestore-Code. */
class FriendsRepository {
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()
    private val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /** Ob das angemeldete Konto ein „Privat-Konto“ ist. */
    fun isPrivateAccount(): Boolean = isPrivateAccountEmail(auth.currentUser?.email)

    /**
     * Setzt für das Privat-Konto im Firestore „friendsHidden“, sodass niemand Anfragen
     * an ihn senden kann. Bestehende Freundschaften bleiben unverändert.
     * Keine Wirkung bei allen anderen Konten.
     */
    fun enforcePrivateIfOwner() {
        if (!isPrivateAccount()) return
        val uid = auth.currentUser?.uid ?: return
        db.collection("users").document(uid).update("friendsHidden", true)
            .addOnFailureListener { Log.w("Friends", "enforcePrivate failed", it) }
    }

    /**
     * Draws 6 independent random characters from chars, which gives 32^6 possible codes.
     */
    private fun gen(): String = (1..6).map { chars[Random.nextInt(chars.length)] }.joinToString("")

    /**
     * onDone runs when the update completes, whether it succeeded or failed; if nobody is signed
     * in, onDone is never called.
     */
    fun setFriendsHidden(hidden: Boolean, onDone: () -> Unit = {}) {
        val uid = auth.currentUser?.uid ?: return
        db.collection("users").document(uid).update("friendsHidden", hidden)
            .addOnCompleteListener { onDone() }
    }

    fun loadFriendsHidden(onResult: (Boolean) -> Unit) {
        // When signed out, the result is false at once. If the read fails, onResult is never
        // called.
        val uid = auth.currentUser?.uid ?: return onResult(false)
        db.collection("users").document(uid).get()
            .addOnSuccessListener { onResult(it.getBoolean("friendsHidden") == true) }
    }

    /**
     * Reuses a stored non-blank code, so the code only changes when the field is missing or blank.
     * If nobody is signed in, or the read or the update fails, onResult is never called.
     */
    fun ensureCode(onResult: (String) -> Unit) {
        val uid = auth.currentUser?.uid ?: return
        val ref = db.collection("users").document(uid)
        ref.get().addOnSuccessListener { d ->
            val existing = d.getString("friendCode")
            if (!existing.isNullOrBlank()) onResult(existing)
            else {
                val code = gen()
                ref.update("friendCode", code).addOnSuccessListener { onResult(code) }
            }
        }
    }

    /**
     * Sorting makes the id independent of argument order: pairId("u7", "a3") and pairId("a3",
     * "u7") both give "a3_u7". That is why accept and guardAndSend arrive at the same friendship
     * document.
     */
    private fun pairId(a: String, b: String): String =
        listOf(a, b).sorted().joinToString("_")

    /** Übersetzt Firestore-Fehler in einen kurzen, deutschen Hinweis. */
    private fun deFehler(e: Exception?): String {
        // Matching is done on the lowercased message, so "UNAVAILABLE: ..." takes the offline
        // branch. A null exception or message falls through to the generic text.
        val m = e?.message?.lowercase() ?: ""
        return when {
            "offline" in m || "unavailable" in m || "network" in m ->
                "Keine Internetverbindung. Deine Anfrage wird gesendet, sobald du wieder online bist."
            "permission" in m -> "Dazu fehlt dir die Berechtigung."
            else -> "Es ist ein Fehler aufgetreten. Bitte versuch es später nochmal."
        }
    }

    /** Schickt eine Anfrage anhand des Freundescodes. */
    fun sendRequest(
        code: String,
        meName: String,
        mePhoto: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        val uid = auth.currentUser?.uid ?: return onError("Du bist nicht angemeldet.")
        // Input is trimmed and uppercased, so " ab3x9k " is looked up as "AB3X9K", which matches
        // the uppercase alphabet used by gen.
        val c = code.trim().uppercase()
        if (c.isBlank()) return onError("Bitte gib einen Code ein.")
        // limit(1) means that if several users share a code, only the first matching document is
        // used.
        db.collection("users").whereEqualTo("friendCode", c).limit(1).get()
            .addOnSuccessListener { snap ->
                if (snap.isEmpty) return@addOnSuccessListener onError("Kein Nutzer mit diesem Code gefunden.")
                val doc = snap.documents[0]
                if (doc.id == uid) return@addOnSuccessListener onError("Das ist dein eigener Code. ")
                // The hidden check is only made when the lookup succeeds; a failed lookup goes to
                // deFehler and sends nothing.
                if (doc.getBoolean("friendsHidden") == true)
                    return@addOnSuccessListener onError("Dieser Nutzer nimmt zurzeit keine Freundschaftsanfragen an.")
                val targetName = doc.getString("name") ?: "Nutzer"
                guardAndSend(uid, doc.id, meName, mePhoto, { onSuccess(targetName) }, onError)
            }
            .addOnFailureListener { onError(deFehler(it)) }
    }

    /** Schreibt die Anfrage wirklich in Firestore. */
    private fun doSend(from: String, toId: String, fromName: String, fromPhoto: String, onDone: () -> Unit, onError: (String) -> Unit) {
        db.collection("friendRequests").add(
            mapOf(
                "from" to from, "to" to toId,
                "fromName" to fromName, "fromPhoto" to fromPhoto,
                "createdAt" to System.currentTimeMillis()
            )
        ).addOnSuccessListener { onDone() }
            .addOnFailureListener { onError(deFehler(it)) }
    }

    /** Prüft, dass ihr noch nicht befreundet seid und keine schon laufende Anfrage besteht. */
    private fun guardAndSend(
        uid: String, targetId: String, meName: String, mePhoto: String,
        onSuccess: () -> Unit, onError: (String) -> Unit
    ) {
        // Three checks run in order: an existing friendship, an outgoing request to the target,
        // and an incoming request from the target. Only the first two report a distinct "already"
        // error and the third points to the requests screen. If any read fails, its check and all
        // later checks are skipped and the request is written anyway.
        db.collection("friendships").document(pairId(uid, targetId)).get()
            .addOnSuccessListener { fr ->
                if (fr.exists()) return@addOnSuccessListener onError("Ihr seid bereits befreundet. ")
                // Only requests addressed to the target are fetched, and the sender is filtered on
                // the client.
                db.collection("friendRequests").whereEqualTo("to", targetId).get()
                    .addOnSuccessListener { mine ->
                        if (mine.documents.any { it.getString("from") == uid })
                            return@addOnSuccessListener onError("Es läuft bereits eine Anfrage zwischen euch.")
                        db.collection("friendRequests").whereEqualTo("to", uid).get()
                            .addOnSuccessListener { theirs ->
                                if (theirs.documents.any { it.getString("from") == targetId })
                                    return@addOnSuccessListener onError("Diese Person hat dir schon eine Anfrage geschickt — nimm sie unter „Anfragen“ an.")
                                doSend(uid, targetId, meName, mePhoto, onSuccess, onError)
                            }
                            // Bei Fehlern (z. B. offline) trotzdem senden
                            .addOnFailureListener { doSend(uid, targetId, meName, mePhoto, onSuccess, onError) }
                    }
                    .addOnFailureListener { doSend(uid, targetId, meName, mePhoto, onSuccess, onError) }
            }
            .addOnFailureListener { doSend(uid, targetId, meName, mePhoto, onSuccess, onError) }
    }

    /** Anfrage anhand der UID senden. */
    fun sendRequestByUid(targetUid: String, meName: String, mePhoto: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        val uid = auth.currentUser?.uid ?: return onError("Du bist nicht angemeldet.")
        // Unlike sendRequest, a failed read of the target's user document still goes on to
        // guardAndSend, so the hidden flag is not enforced in that case.
        if (targetUid == uid) return onError("Das bist du selbst. ")
        db.collection("users").document(targetUid).get()
            .addOnSuccessListener { doc ->
                if (doc.getBoolean("friendsHidden") == true)
                    return@addOnSuccessListener onError("Dieser Nutzer nimmt zurzeit keine Freundschaftsanfragen an.")
                guardAndSend(uid, targetUid, meName, mePhoto, onSuccess, onError)
            }
            .addOnFailureListener { guardAndSend(uid, targetUid, meName, mePhoto, onSuccess, onError) }
    }

    /**
     * Missing fields become empty strings. If nobody is signed in or the query fails, onResult is
     * never called.
     */
    fun loadRequests(onResult: (List<FriendRequestRow>) -> Unit) {
        val uid = auth.currentUser?.uid ?: return
        db.collection("friendRequests").whereEqualTo("to", uid).get()
            .addOnSuccessListener { snap ->
                onResult(snap.documents.map {
                    FriendRequestRow(
                        it.id,
                        it.getString("from") ?: "",
                        it.getString("fromName") ?: "",
                        it.getString("fromPhoto") ?: ""
                    )
                })
            }
    }

    /**
     * The returned registration keeps the listener alive until the caller calls remove(); null
     * means nobody was signed in. A listener error delivers a null snapshot, which is reported as
     * 0.
     */
    fun listenRequestCount(onCount: (Int) -> Unit): ListenerRegistration? {
        val uid = auth.currentUser?.uid ?: return null
        return db.collection("friendRequests").whereEqualTo("to", uid)
            .addSnapshotListener { s, _ -> onCount(s?.size() ?: 0) }
    }

    /**
     * The friendship id is built from the sender and the current user, the same pair that
     * guardAndSend checks. The stat bump and the request deletion only happen after the friendship
     * write succeeds. onDone only runs after the delete succeeds.
     */
    fun accept(req: FriendRequestRow, meName: String, onDone: () -> Unit) {
        val uid = auth.currentUser?.uid ?: return
        val fid = pairId(req.from, uid)
        db.collection("friendships").document(fid).set(
            mapOf(
                "members" to listOf(req.from, uid),
                "names" to mapOf(req.from to req.fromName, uid to meName),
                "since" to System.currentTimeMillis()
            )
        ).addOnSuccessListener {
            QuestRepository().bumpStat("friends")
            db.collection("friendRequests").document(req.id).delete().addOnSuccessListener { onDone() }
        }
    }

    /**
     * onDone only runs if the delete succeeds.
     */
    fun decline(reqId: String, onDone: () -> Unit) {
        db.collection("friendRequests").document(reqId).delete().addOnSuccessListener { onDone() }
    }

    fun loadFriends(onResult: (List<FriendRow>) -> Unit) {
        val uid = auth.currentUser?.uid ?: return
        db.collection("friendships").whereArrayContains("members", uid).get()
            .addOnSuccessListener { snap ->
                if (snap.isEmpty) return@addOnSuccessListener onResult(emptyList())
                val out = mutableListOf<FriendRow>()
                // left counts friendship documents still pending. onResult fires once, when it
                // reaches 0. For example, with 3 documents where one has no other member, left
                // drops to 2 at once and the last of the two user reads to complete brings it to
                // 0.
                var left = snap.size()
                for (doc in snap.documents) {
                    // Takes the first member that is not the current user. Documents without such
                    // a member are counted down without adding a row.
                    val friendId = (doc.get("members") as? List<*>)?.firstOrNull { it != uid } as? String
                    if (friendId == null) {
                        if (--left == 0) onResult(out.sortedByDescending { it.lastActive })
                        continue
                    }
                    // Task listeners added without an executor run on the main thread, so out and
                    // left are only changed there.
                    db.collection("users").document(friendId).get()
                        .addOnSuccessListener { u ->
                            out.add(FriendRow(
                                pairId = doc.id,
                                uid = friendId,
                                name = u.getString("name") ?: "Nutzer",
                                photoUrl = u.getString("photoUrl") ?: "",
                                lastActive = u.getLong("lastActive") ?: 0L,
                                activity = u.getString("activity") ?: ""
                            ))
                        }
                        .addOnCompleteListener {
                            // The counter is decremented in the complete listener, so a failed
                            // user read still counts down but adds no row. The list is sorted with
                            // the most recently active friend first.
                            left--
                            if (left == 0) onResult(out.sortedByDescending { it.lastActive })
                        }
                }
            }
    }

    /**
     * pId is a friendship document id as produced by pairId and carried in FriendRow.pairId.
     */
    fun removeFriend(pId: String, onDone: () -> Unit) {
        db.collection("friendships").document(pId).delete().addOnSuccessListener { onDone() }
    }

    /**
     * The email check only needs a string, so it does not require an instance or Firebase.
     */
    companion object {
        /** Konten, deren Freundesliste privat ist. */
        private val PRIVATE_ACCOUNT_EMAILS = listOf("privat.konto@mail.example")

        /** Prüft, ob ein Konto-Email ein „Privat-Konto“ ist (case-insensitiv, getrimmt). */
        fun isPrivateAccountEmail(email: String?): Boolean =
            email != null && email.trim().lowercase() in PRIVATE_ACCOUNT_EMAILS
    }
}
