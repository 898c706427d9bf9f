package com.example.lernappk

import android.content.Context
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.File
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

    fun query(collection: String, field: String, value: Any): QuerySnapshot {
        var snap: QuerySnapshot? = null
        db.collection(collection).whereEqualTo(field, value).get().addOnSuccessListener { snap = it }
        idle()
        return snap!!
    }

    /** A PDF in the cache folder with one page per line of [pages]. */
    fun pdf(context: Context, vararg pages: String): File {
        PDFBoxResourceLoader.init(context)
        val pdf = File(context.cacheDir, "kurs.pdf")
        PDDocument().use { doc ->
            pages.forEach { line ->
                val page = PDPage().also { doc.addPage(it) }
                PDPageContentStream(doc, page).use {
                    it.beginText(); it.setFont(PDType1Font.HELVETICA, 12f); it.newLineAtOffset(50f, 700f); it.showText(line); it.endText()
                }
            }
            doc.save(pdf)
        }
        return pdf
    }
}
