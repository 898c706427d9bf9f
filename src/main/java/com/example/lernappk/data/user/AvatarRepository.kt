/*
 * Handles profile pictures for the signed-in user and for child profiles in primar_kinder.
 * generate and uploadRealAvatar pass their work to the cloud callables generateAvatar and
 * uploadRealAvatar and read the results from the returned map. save and saveKid decode a base64
 * image on the device, upload it to Firebase Storage, fetch its download URL and write that URL
 * into the photoUrl field. remove and removeKid set photoUrl to an empty string and leave the
 * stored file in place. Results come back only through the callbacks, after the Firebase tasks
 * complete.
 */
package com.example.lernappk.data.user

import android.util.Base64
import com.example.lernappk.quest.QuestRepository
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import java.util.concurrent.TimeUnit

/**
 * Avatar: Bilder erzeugen lassen, speichern und entfernen.
 * Speichert die Bild-URL in users/{uid}.photoUrl bzw. primar_kinder/{kidId}.photoUrl.
 */
class AvatarRepository {
    /**
     * These shared Firebase clients are the only fields; no method keeps state between calls.
     */
    private val functions = Firebase.functions
    private val storage = FirebaseStorage.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    fun generate(
        keywords: String,
        aiHelp: Boolean,
        photoB64: String?,
        photoMime: String?,
        kidId: String?,
        onResult: (images: List<String>) -> Unit,
        onError: (String) -> Unit
    ) {
        functions.getHttpsCallable("generateAvatar")
            .apply { setTimeout(180, TimeUnit.SECONDS) }
            .call(
                hashMapOf(
                    "keywords" to keywords,
                    "aiHelp" to aiHelp,
                    "photo" to photoB64,
                    "photoMime" to photoMime,
                    "kidId" to kidId
                )
            )
            .addOnSuccessListener { r ->
                @Suppress("UNCHECKED_CAST")
                val map = (r.data as? Map<String, Any>)
                // Non-string entries are dropped, and a missing map or key gives an empty list.
                // For example, images ["a", 3] yields ["a"], while a reply with no images goes to
                // onError instead of onResult.
                val list = (map?.get("images") as? List<*>)
                    ?.mapNotNull { it as? String } ?: emptyList()
                if (list.isEmpty()) onError("Es konnten keine Bilder erstellt werden.")
                else onResult(list)
            }
            .addOnFailureListener { e ->
                onError(e.message ?: "Fehler beim Erstellen.")
            }
    }

    /** Echtes Foto als Profilbild hochladen; liefert den Status ("pending", falls keiner kommt) und ggf. die URL. */
    fun uploadRealAvatar(
        photoB64: String,
        photoMime: String?,
        onResult: (status: String, url: String?) -> Unit,
        onError: (String) -> Unit
    ) {
        functions.getHttpsCallable("uploadRealAvatar")
            .apply { setTimeout(120, TimeUnit.SECONDS) }
            .call(
                hashMapOf(
                    "photo" to photoB64,
                    "photoMime" to (photoMime ?: "image/jpeg"),
                    "consent" to true
                )
            )
            .addOnSuccessListener { r ->
                @Suppress("UNCHECKED_CAST")
                val map = r.data as? Map<String, Any>
                // A missing or non-string status counts as "pending", so onResult always gets a
                // status; the URL may still be null.
                val status = map?.get("status") as? String ?: "pending"
                val url = map?.get("url") as? String
                // The profilePic stat is bumped only for a published photo that has a URL; pending
                // results are not counted.
                if (status == "published" && url != null) {
                    QuestRepository().bumpStat("profilePic")
                }
                onResult(status, url)
            }
            .addOnFailureListener { e ->
                onError(e.message ?: "Foto konnte nicht gesetzt werden.")
            }
    }

    fun save(
        base64: String,
        onSuccess: (url: String) -> Unit,
        onError: (String) -> Unit
    ) {
        // Without a signed-in user, onError fires and nothing is uploaded; return onError(...)
        // returns Unit and ends the method.
        val uid = auth.currentUser?.uid ?: return onError("Nicht eingeloggt.")
        val bytes = try {
            // Malformed base64 makes decode throw; the catch turns that into an onError call.
            Base64.decode(base64, Base64.DEFAULT)
        } catch (e: Exception) {
            return onError("Ungültiges Bild.")
        }
        // The path is fixed per user, so each save overwrites the previous avatar file.
        val ref = storage.reference.child("avatars/$uid/avatar.png")
        // Upload, URL fetch and Firestore update run one after another, each only after the
        // previous step succeeds, and each failure reports its own fallback message.
        ref.putBytes(bytes).addOnSuccessListener {
            ref.downloadUrl.addOnSuccessListener { uri ->
                val url = uri.toString() + "&t=" + System.currentTimeMillis()
                db.collection("users").document(uid).update("photoUrl", url)
                    .addOnSuccessListener {
                        // The stat is counted only after the Firestore write succeeds, so a failed
                        // save does not count.
                        com.example.lernappk.quest.QuestRepository().bumpStat("profilePic")
                        onSuccess(url)
                    }
                    .addOnFailureListener { e -> onError(e.message ?: "Speichern fehlgeschlagen.") }
            }.addOnFailureListener { e -> onError(e.message ?: "URL-Fehler.") }
        }.addOnFailureListener { e -> onError(e.message ?: "Upload-Fehler.") }
    }

    fun remove(onSuccess: () -> Unit, onError: (String) -> Unit) {
        val uid = auth.currentUser?.uid ?: return onError("Nicht eingeloggt.")
        // Only the field is cleared; the file at avatars/{uid}/avatar.png stays in storage.
        db.collection("users").document(uid).update("photoUrl", "")
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { e -> onError(e.message ?: "Fehler.") }
    }

    // ---- Kinder-Profil (primar_kinder) ----

    fun saveKid(
        kidId: String,
        base64: String,
        onSuccess: (url: String) -> Unit,
        onError: (String) -> Unit
    ) {
        // The uid is used only for the storage folder; the URL is written to
        // primar_kinder/{kidId}, not to the user document.
        val uid = auth.currentUser?.uid ?: return onError("Nicht eingeloggt.")
        val bytes = try { Base64.decode(base64, Base64.DEFAULT) } catch (e: Exception) {
            return onError("Ungültiges Bild.")
        }
        // Each child gets its own file in the parent's folder, named after kidId.
        val ref = storage.reference.child("avatars/$uid/kind_$kidId.png")
        ref.putBytes(bytes).addOnSuccessListener {
            ref.downloadUrl.addOnSuccessListener { uri ->
                val url = uri.toString() + "&t=" + System.currentTimeMillis()
                db.collection("primar_kinder").document(kidId).update("photoUrl", url)
                    .addOnSuccessListener { onSuccess(url) }
                    .addOnFailureListener { e -> onError(e.message ?: "Speichern fehlgeschlagen.") }
            }.addOnFailureListener { e -> onError(e.message ?: "URL-Fehler.") }
        }.addOnFailureListener { e -> onError(e.message ?: "Upload-Fehler.") }
    }

    /**
     * Unlike remove, this does not check for a signed-in user before writing.
     */
    fun removeKid(kidId: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        db.collection("primar_kinder").document(kidId).update("photoUrl", "")
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { e -> onError(e.message ?: "Fehler.") }
    }
}
