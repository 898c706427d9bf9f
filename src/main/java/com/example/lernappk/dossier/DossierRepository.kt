/*
 * Keeps a signed-in user's study dossier in Firestore and Firebase Storage and hands every result
 * back through callbacks, not return values. Entries such as notes, card sets, free-layout docs,
 * checklists, files and photos live under users/{uid}/dossier, each tagged with a "bereich" key
 * built by dossierKey. The user document itself holds the header fields, the doc counter and the
 * daily image quota. Uploads first write to Storage, then fetch the download URL, then add the
 * Firestore entry. Card sets can be swapped through a top-level cardShares collection keyed by a
 * short code. Most methods answer a missing user or a failed task with "", 0, null, false or an
 * empty list instead of an exception.
 */
package com.example.lernappk.dossier

import android.graphics.Bitmap
import android.net.Uri
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.storage.FirebaseStorage
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale


/**
 * Apart from the random source for share codes, it holds only the Firebase singletons, so several
 * instances see the same data.
 */
class DossierRepository {
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    private val storage: FirebaseStorage = FirebaseStorage.getInstance()
    /**
     * The callable used by runAi is looked up in this region.
     */
    private val functions: FirebaseFunctions = FirebaseFunctions.getInstance("us-central1")

    /**
     * Firestore document IDs and Storage paths treat "/" as a separator, so it is swapped out;
     * ("Koch/Köchin", 2024) gives "Koch_Köchin__2024". The key is used as the bereich field, the
     * dossierMeta document ID and a Storage path segment.
     */
    fun dossierKey(profession: String, year: Int): String {
        val safe = profession.replace("/", "_")
        return "${safe}__$year"
    }

    /**
     * Every dossier entry of the user sits in this one subcollection, whatever its key, and reads
     * select by the bereich field.
     */
    private fun col(uid: String) =
        db.collection("users").document(uid).collection("dossier")

    /** Optionaler Name des Dossiers. */
    fun getName(key: String, onResult: (String) -> Unit) {
        // A missing user, a missing document and a failed read all yield "", so the caller cannot
        // tell them apart.
        val uid = auth.currentUser?.uid ?: return onResult("")
        db.collection("users").document(uid).collection("dossierMeta").document(key)
            .get()
            .addOnSuccessListener { onResult(it.getString("name") ?: "") }
            .addOnFailureListener { onResult("") }
    }

    fun setName(key: String, name: String, onDone: () -> Unit = {}) {
        // The merge keeps any other fields that are already on the meta document.
        val uid = auth.currentUser?.uid ?: return onDone()
        db.collection("users").document(uid).collection("dossierMeta").document(key)
            .set(mapOf("name" to name), SetOptions.merge()).addOnCompleteListener { onDone() }
    }

    // ===== Lerndoku-Kopf: Name, Vorname, Firma (persönlich, gilt für alle Lerndokus) =====
    fun getLerndokuInfo(onResult: (name: String, vorname: String, firma: String) -> Unit) {
        // These fields sit on the user document itself, so they are the same for every dossier
        // key.
        val uid = auth.currentUser?.uid ?: return onResult("", "", "")
        db.collection("users").document(uid).get()
            .addOnSuccessListener {
                onResult(it.getString("ldName") ?: "", it.getString("ldVorname") ?: "", it.getString("ldFirma") ?: "")
            }
            .addOnFailureListener { onResult("", "", "") }
    }

    /**
     * The merge is needed because the same user document also holds ldCounter and the card image
     * quota fields.
     */
    fun setLerndokuInfo(name: String, vorname: String, firma: String, onDone: () -> Unit = {}) {
        val uid = auth.currentUser?.uid ?: return onDone()
        db.collection("users").document(uid)
            .set(mapOf("ldName" to name, "ldVorname" to vorname, "ldFirma" to firma), SetOptions.merge())
            .addOnCompleteListener { onDone() }
    }

    /** Gibt die nächste (fortlaufende) Lerndoku-Nummer zurück (atomar). */
    fun nextLerndokuNr(onResult: (Int) -> Unit) {
        // 0 means no user or a failed transaction, because real numbers start at 1.
        val uid = auth.currentUser?.uid ?: return onResult(0)
        val ref = db.collection("users").document(uid)
        // Firestore reruns the transaction if the document changes in between, so concurrent calls
        // get distinct numbers; a missing ldCounter is read as 0 and the first call returns 1.
        db.runTransaction { tx ->
            val snap = tx.get(ref)
            val next = (snap.getLong("ldCounter") ?: 0L) + 1L
            tx.set(ref, mapOf("ldCounter" to next), SetOptions.merge())
            next.toInt()
        }.addOnSuccessListener { onResult(it) }
            .addOnFailureListener { onResult(0) }
    }

    /**
     * Decoding is lenient: fields that are missing or of the wrong type fall back to defaults
     * instead of dropping the entry.
     */
    fun list(key: String, onResult: (List<DossierItem>) -> Unit) {
        val uid = auth.currentUser?.uid ?: return onResult(emptyList())
        col(uid).whereEqualTo("bereich", key).get()
            .addOnSuccessListener { snap ->
                val items = snap.documents.map { d ->
                    val cardsRaw = (d.get("cards") as? List<*>)?.filterIsInstance<Map<*, *>>() ?: emptyList()
                    // Non-map elements were filtered out above, and each missing card field
                    // becomes "".
                    val cards = cardsRaw.map {
                        DossierCard(
                            frage = it["frage"] as? String ?: "",
                            antwort = it["antwort"] as? String ?: "",
                            bild = it["bild"] as? String ?: ""
                        )
                    }
                    // Blocks are only present on lerndoku and checkliste entries; other types
                    // decode to an empty list.
                    val blocksRaw = (d.get("blocks") as? List<*>)?.filterIsInstance<Map<*, *>>() ?: emptyList()
                    val blocks = blocksRaw.map {
                        // Type defaults to "text", and numbers are read through Number because
                        // Firestore may return Long or Double; absent geometry stays null, so it
                        // is not confused with 0.
                        DossierBlock(
                            type = it["type"] as? String ?: "text",
                            text = it["text"] as? String ?: "",
                            url = it["url"] as? String ?: "",
                            storagePath = it["storagePath"] as? String ?: "",
                            x = (it["x"] as? Number)?.toDouble(),
                            y = (it["y"] as? Number)?.toDouble(),
                            w = (it["w"] as? Number)?.toDouble(),
                            h = (it["h"] as? Number)?.toDouble(),
                            done = it["done"] as? Boolean ?: false,
                            header = it["header"] as? Boolean ?: false,
                            fontPx = (it["fontPx"] as? Number)?.toDouble(),
                            html = it["html"] as? String ?: "",
                            angle = (it["angle"] as? Number)?.toDouble()
                        )
                    }
                    // Entries without typ count as "notiz", and a missing createdAt becomes 0,
                    // which sorts them last.
                    DossierItem(
                        id = d.id,
                        typ = d.getString("typ") ?: "notiz",
                        title = d.getString("title") ?: "",
                        text = d.getString("text") ?: "",
                        url = d.getString("url") ?: "",
                        storagePath = d.getString("storagePath") ?: "",
                        cards = cards,
                        blocks = blocks,
                        createdAt = d.getLong("createdAt") ?: 0L
                    )
                }
                // The query has no orderBy, so newest-first order comes from sorting on the
                // client.
                onResult(items.sortedByDescending { it.createdAt })
            }
            .addOnFailureListener { onResult(emptyList()) }
    }

    /** Notiz (nur Text). */
    fun addNote(key: String, text: String, onDone: () -> Unit = {}) {
        // The title is the first 40 characters of the text, so a short note has the same title and
        // text.
        val uid = auth.currentUser?.uid ?: return
        col(uid).add(
            mapOf(
                "bereich" to key, "typ" to "notiz", "title" to text.take(40), "text" to text,
                "createdAt" to System.currentTimeMillis()
            )
        ).addOnCompleteListener { onDone() }
    }

    /** Allgemeine Text-Notiz mit frei wählbarem Typ. */
    fun addText(key: String, typ: String, title: String, text: String, onDone: () -> Unit = {}) {
        // Unlike addNote, the caller chooses both the title and the typ.
        val uid = auth.currentUser?.uid ?: return
        col(uid).add(
            mapOf(
                "bereich" to key, "typ" to typ, "title" to title, "text" to text,
                "createdAt" to System.currentTimeMillis()
            )
        ).addOnCompleteListener { onDone() }
    }

    /** Karteikarten-Set. */
    fun addCards(key: String, title: String, cards: List<DossierCard>, onDone: (String?) -> Unit = {}) {
        // The new document ID is passed on so redeemCards can tell whether saving worked; null
        // means no user or a failed write.
        val uid = auth.currentUser?.uid ?: return onDone(null)
        col(uid).add(
            mapOf(
                "bereich" to key, "typ" to "karteikarten", "title" to title,
                "cards" to cards.map { mapOf("frage" to it.frage, "antwort" to it.antwort, "bild" to it.bild) },
                "createdAt" to System.currentTimeMillis()
            )
        ).addOnSuccessListener { onDone(it.id) }
            .addOnFailureListener { onDone(null) }
    }

    // ===== Karteikarten-Sets mit Freunden tauschen =====

    private val shareChars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789" // ohne I/O/0/1
    /**
     * There are 32 symbols and 5 positions, which gives 32^5 = 33,554,432 possible codes.
     */
    private val shareRandom = SecureRandom()
    private fun genShareCode(): String =
        (1..5).map { shareChars[shareRandom.nextInt(shareChars.length)] }.joinToString("")

    /** Teilt ein Kartei-Set: schreibt es in die Top-Level-Kollektion cardShares und liefert
     *  einen 5-stelligen Code zurück (null bei Fehler). */
    fun shareCards(title: String, cards: List<DossierCard>, ownerName: String, onResult: (String?) -> Unit) {
        // Shares go to a top-level collection, not the user's subtree, so another user can read
        // them by code alone.
        val uid = auth.currentUser?.uid ?: return onResult(null)
        // A card counts only if its question or its answer is not blank; if none are left, nothing
        // is written and the result is null.
        val clean = cards.filter { it.frage.isNotBlank() || it.antwort.isNotBlank() }
        if (clean.isEmpty()) return onResult(null)
        val code = genShareCode()
        // The code itself is the document ID, so redeemCards can fetch the set directly with no
        // query.
        db.collection("cardShares").document(code).set(
            mapOf(
                "ownerUid" to uid,
                "ownerName" to ownerName,
                "title" to title,
                "cards" to clean.map { mapOf("frage" to it.frage, "antwort" to it.antwort, "bild" to it.bild) },
                "createdAt" to System.currentTimeMillis()
            )
        ).addOnSuccessListener { onResult(code) }
            .addOnFailureListener { onResult(null) }
    }

    /** Tauscht einen Share-Code gegen ein Kartei-Set ab. Nutzt den bestehenden [addCards]-Pfad.
     *  @param onResult (anzahlKarten, ownerName) – @param onError mit Klartext bei Fehler. */
    fun redeemCards(
        key: String,
        code: String,
        onResult: (count: Int, ownerName: String) -> Unit,
        onError: (String) -> Unit
    ) {
        val uid = auth.currentUser?.uid ?: return onError("Du bist nicht angemeldet.")
        // Input is normalized to the share alphabet's case: " ab3cd " becomes "AB3CD".
        val c = code.trim().uppercase()
        if (c.isBlank()) return onError("Bitte gib einen Code ein.")

        // A document ID cannot be empty, which is why blank input was rejected before this call.
        db.collection("cardShares").document(c).get()
            .addOnSuccessListener { doc ->
                if (!doc.exists()) return@addOnSuccessListener onError("Kein geteiltes Set mit diesem Code gefunden.")
                // Redeeming a set you shared yourself is refused, so you do not get a copy of your
                // own cards.
                if (doc.getString("ownerUid") == uid) return@addOnSuccessListener onError("Das ist dein eigenes Set. ")

                // Cards are read the same lenient way as in list.
                val cardsRaw = (doc.get("cards") as? List<*>)?.filterIsInstance<Map<*, *>>() ?: emptyList()

                val copied = cardsRaw.map {
                    DossierCard(
                        frage = it["frage"] as? String ?: "",
                        antwort = it["antwort"] as? String ?: "",
                        bild = it["bild"] as? String ?: ""  // bleibt fremde URL, wird NICHT neu upgeloadet
                    )
                }
                // This check also covers documents whose cards field is missing or malformed.
                if (copied.isEmpty()) return@addOnSuccessListener onError("Dieses Set enthält keine Karten.")

                // A blank or missing owner name turns into "Freund", and a blank title turns into
                // "Karteikarten".
                val owner = doc.getString("ownerName")?.ifBlank { null } ?: "Freund"
                val setTitle = doc.getString("title")?.ifBlank { null } ?: "Karteikarten"

                // Titel markiert die Herkunft.
                addCards(key, "$setTitle (von $owner)", copied) { newId ->
                    if (newId != null) onResult(copied.size, owner)
                    else onError("Speichern fehlgeschlagen.")
                }
            }
            .addOnFailureListener {
                onError("Dieser Code gehört jemandem, mit dem du noch nicht befreundet bist. Werdet zuerst Freunde. ")
            }
    }

    /** Doku mit freier Anordnung (Text-/Bild-Blöcke). */
    fun addLerndoku(key: String, title: String, blocks: List<DossierBlock>, onDone: (String?) -> Unit = {}) {
        // Like addCards, it reports the new document ID so the editor can keep updating the same
        // entry.
        val uid = auth.currentUser?.uid ?: return onDone(null)
        col(uid).add(
            mapOf(
                "bereich" to key, "typ" to "lerndoku", "title" to title,
                "blocks" to blocks.map { blockToMap(it) }, "createdAt" to System.currentTimeMillis()
            )
        ).addOnSuccessListener { onDone(it.id) }
            .addOnFailureListener { onDone(null) }
    }

    /** Checkliste (abhakbare Aufgaben-Blöcke). */
    fun addChecklist(key: String, title: String, blocks: List<DossierBlock>, onDone: () -> Unit = {}) {
        // Blocks go through the same blockToMap as lerndoku entries, so list decodes both the same
        // way.
        val uid = auth.currentUser?.uid ?: return onDone()
        col(uid).add(
            mapOf(
                "bereich" to key, "typ" to "checkliste", "title" to title,
                "blocks" to blocks.map { blockToMap(it) }, "createdAt" to System.currentTimeMillis()
            )
        ).addOnCompleteListener { onDone() }
    }

    /** Die Felder eines Blocks, wie Firestore sie speichert und der Lerndoku-Editor sie liest. */
    fun blockToMap(b: DossierBlock): Map<String, Any?> = mapOf(
        "type" to b.type, "text" to b.text, "url" to b.url, "storagePath" to b.storagePath,
        "x" to b.x, "y" to b.y, "w" to b.w, "h" to b.h,
        "done" to b.done, "header" to b.header, "fontPx" to b.fontPx, "html" to b.html, "angle" to b.angle
    )

    /**
     * Firestore update only changes the given fields and fails if the document does not exist;
     * text is cleared to "" because the blocks now hold the content.
     */
    fun updateLerndoku(id: String, title: String, blocks: List<DossierBlock>, onDone: () -> Unit = {}) {
        val uid = auth.currentUser?.uid ?: return
        col(uid).document(id).update(
            mapOf("title" to title, "blocks" to blocks.map { blockToMap(it) }, "text" to "")
        ).addOnCompleteListener { onDone() }
    }

    /** Bearbeitet ein bestehendes Karteikarten-Set (Titel + alle Karten). */
    fun updateCards(id: String, title: String, cards: List<DossierCard>, onDone: () -> Unit = {}) {
        // The whole cards array is replaced, so the list passed in must include every card to
        // keep.
        val uid = auth.currentUser?.uid ?: return
        col(uid).document(id).update(
            mapOf(
                "title" to title,
                "cards" to cards.map { mapOf("frage" to it.frage, "antwort" to it.antwort, "bild" to it.bild) }
            )
        ).addOnCompleteListener { onDone() }
    }

    /** Bearbeitet Titel + Text eines bestehenden Eintrags. */
    fun updateText(id: String, title: String, text: String, onDone: () -> Unit = {}) {
        // Fields other than title and text, such as blocks or cards, stay as they are.
        val uid = auth.currentUser?.uid ?: return
        col(uid).document(id).update(mapOf("title" to title, "text" to text))
            .addOnCompleteListener { onDone() }
    }

    /** Speichert eine Datei im Dossier (Bilder als Foto, sonst als Doku). */
    fun uploadFile(key: String, uri: Uri, mime: String, name: String, onDone: (Boolean) -> Unit) {
        // Any MIME type starting with "image/" is stored as foto, and everything else as doku.
        val uid = auth.currentUser?.uid ?: return onDone(false)
        val typ = if (mime.startsWith("image/")) "foto" else "doku"
        val stamp = System.currentTimeMillis()
        // Everything except word characters, dot, hyphen and space becomes "_"; "a/b?.pdf" becomes
        // "a_b_.pdf".
        val safe = name.replace(Regex("[^\\w.\\- ]"), "_")
        // The millisecond prefix keeps repeated uploads of the same file name from sharing a path.
        val path = "dossier/$uid/$key/${stamp}_$safe"
        val ref = storage.reference.child(path)
        // If the Firestore write fails afterwards, the uploaded object is deleted before
        // onDone(false) runs, so no Storage file is left without an entry.
        ref.putFile(uri)
            .continueWithTask { t ->
                if (!t.isSuccessful) throw t.exception!!
                // Only reached after a successful upload; a failed upload is rethrown above so the
                // failure listener runs instead.
                ref.downloadUrl
            }
            .addOnSuccessListener { dl ->
                col(uid).add(
                    mapOf(
                        "bereich" to key, "typ" to typ, "title" to name, "url" to dl.toString(),
                        "storagePath" to path, "createdAt" to System.currentTimeMillis()
                    )
                ).addOnCompleteListener { if (!it.isSuccessful) ref.delete(); onDone(it.isSuccessful) }
            }
            .addOnFailureListener { onDone(false) }
    }

    /** Lädt ein Karteikarten-Bild hoch.
     *  Tageslimit: max. 10 Bild-Uploads pro Nutzer.
     *  Callback liefert die Download-URL – oder null bei Fehler bzw. erreichter Grenze. */
    fun uploadCardImage(key: String, uri: Uri, onDone: (String?) -> Unit) {
        // The quota lives on the user document, next to the Lerndoku header fields.
        val uid = auth.currentUser?.uid ?: return onDone(null)
        val ref = db.collection("users").document(uid)
        // The day is taken in the device's time zone, and Locale.US keeps the digits ASCII so the
        // strings compare exactly.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

        db.runTransaction { tx ->
            val snap = tx.get(ref)
            // A count stored for an earlier day counts as 0: a stored day of yesterday with count
            // 10 gives used 0 and writes count 1.
            val used = if (snap.getString("cardImgDay") == today) (snap.getLong("cardImgCount") ?: 0L).toInt() else 0
            // The slot is counted inside the transaction before the upload starts.
            if (used < 10) tx.set(ref, mapOf("cardImgDay" to today, "cardImgCount" to used + 1), SetOptions.merge())
            // The value before the increment is returned, so 10 or more means the slot was
            // refused.
            used
        }.addOnSuccessListener { used ->
            if (used >= 10) { onDone(null); return@addOnSuccessListener }  // Grenze erreicht

            // A blank key falls back to the "cards" folder, so the path never has an empty
            // segment.
            val path = "dossier/$uid/${key.ifBlank { "cards" }}/card_${System.currentTimeMillis()}.jpg"
            val r = storage.reference.child(path)
            // No Firestore entry is made; the caller gets only the URL, for example to store in a
            // card's bild.
            r.putFile(uri)
                .continueWithTask { t -> if (!t.isSuccessful) throw t.exception!!; r.downloadUrl }
                .addOnSuccessListener { dl ->
                    onDone(dl.toString())
                }
                .addOnFailureListener { onDone(null) }
        }.addOnFailureListener { onDone(null) }
    }

    /** Speichert ein Kamera-Bitmap als Foto im Dossier. */
    fun uploadBitmap(key: String, bitmap: Bitmap, onDone: (Boolean) -> Unit) {
        // The image is always stored as a foto entry titled "Kamera-Foto".
        val uid = auth.currentUser?.uid ?: return onDone(false)
        val stamp = System.currentTimeMillis()
        val path = "dossier/$uid/$key/kamera_$stamp.jpg"
        val ref = storage.reference.child(path)
        val baos = java.io.ByteArrayOutputStream()
        // The bitmap is compressed to JPEG at quality 80 in memory and then uploaded as bytes.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        // From here the chain is the same as in uploadFile, including deleting the object when the
        // Firestore write fails.
        ref.putBytes(baos.toByteArray())
            .continueWithTask { t ->
                if (!t.isSuccessful) throw t.exception!!
                ref.downloadUrl
            }
            .addOnSuccessListener { dl ->
                col(uid).add(
                    mapOf(
                        "bereich" to key, "typ" to "foto", "title" to "Kamera-Foto", "url" to dl.toString(),
                        "storagePath" to path, "createdAt" to System.currentTimeMillis()
                    )
                ).addOnCompleteListener { if (!it.isSuccessful) ref.delete(); onDone(it.isSuccessful) }
            }
            .addOnFailureListener { onDone(false) }
    }

    /** Lädt ein Bild zur freien Positionierung hoch und liefert einen Bild-Block. */
    fun uploadImageBlob(
        key: String, uri: Uri, name: String,
        onResult: (DossierBlock?) -> Unit
    ) {
        // A null result covers both a missing user and any upload or URL failure.
        val uid = auth.currentUser?.uid ?: return onResult(null)
        val safe = name.replace(Regex("[^\\w.\\- ]"), "_")
        // The "embed_" prefix and the timestamp separate these files from regular dossier uploads
        // in the same key folder.
        val path = "dossier/$uid/$key/embed_${System.currentTimeMillis()}_$safe"
        val ref = storage.reference.child(path)
        // The returned block is not saved; it only lasts if the caller includes it in a later
        // addLerndoku or updateLerndoku.
        ref.putFile(uri)
            .continueWithTask { t ->
                if (!t.isSuccessful) throw t.exception!!
                ref.downloadUrl
            }
            .addOnSuccessListener { dl ->
                onResult(
                    DossierBlock(
                        "image", url = dl.toString(), storagePath = path
                    )
                )
            }
            .addOnFailureListener { onResult(null) }
    }

    /**
     * The Storage delete is fire-and-forget, and onDone runs once the document delete finishes,
     * whether it succeeded or not.
     */
    fun delete(item: DossierItem, onDone: () -> Unit = {}) {
        val uid = auth.currentUser?.uid ?: return
        // Entries without a file, such as notes or card sets, have an empty storagePath, so
        // Storage is not touched for them.
        if (item.storagePath.isNotEmpty()) {
            storage.reference.child(item.storagePath).delete() // Fehler ignorieren
        }
        col(uid).document(item.id).delete().addOnCompleteListener { onDone() }
    }

    /** KI-Auswertung über die Cloud Function "dossierAi". */
    fun runAi(
        params: Map<String, Any?>,
        onResult: (text: String?, cards: List<DossierCard>?) -> Unit
    ) {
        // Großzügiger Timeout für lange KI-Antworten.
        val fn = functions.getHttpsCallable("dossierAi")
        // Callable calls have a shorter default timeout, which long generated answers could
        // exceed.
        fn.setTimeout(120, java.util.concurrent.TimeUnit.SECONDS)
        // The params map is passed to the function unchanged; this class does no checks on it.
        fn.call(params)
            .addOnSuccessListener { r ->
                val data = r.data as? Map<*, *>
                // The text is null when the answer has no string "text" field.
                val text = data?.get("text") as? String
                // A missing cards field gives null, not an empty list, so callers can tell "no
                // cards returned" from "zero cards".
                val raw = (data?.get("cards") as? List<*>)?.filterIsInstance<Map<*, *>>()
                val cards = raw?.map {
                    DossierCard(
                        frage = it["frage"] as? String ?: "",
                        antwort = it["antwort"] as? String ?: "",
                        bild = it["bild"] as? String ?: ""
                    )
                }
                // Either value may be null on success, and a failed call reports both as null.
                onResult(text, cards)
            }
            .addOnFailureListener { onResult(null, null) }
    }
}
