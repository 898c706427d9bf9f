package com.example.lernappk.admin

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.example.lernappk.TestBackend
import com.example.lernappk.course.Course
import com.example.lernappk.data.model.Question
import com.google.firebase.firestore.QuerySnapshot
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class PdfUploadPipelineTest {

    private fun query(collection: String, field: String, value: Any): QuerySnapshot {
        var snap: QuerySnapshot? = null
        TestBackend.db.collection(collection).whereEqualTo(field, value).get().addOnSuccessListener { snap = it }
        TestBackend.idle()
        return snap!!
    }

    /** Page 1 (questions) and page 2 (answers) go out as one chunk; a refused first call is tried again. */
    @Test
    fun pagesArePairedIntoOneChunkAndAFailedChunkIsRetried() {
        TestBackend.reset() // signed out: the generator refuses the first call
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val pdf = File(ctx.cacheDir, "kurs.pdf")
        PDFBoxResourceLoader.init(ctx)
        PDDocument().use { doc ->
            listOf("Der Widerstand eines Leiters wird in Ohm gemessen.", "Die Spannung zwischen zwei Punkten misst man in Volt.")
                .forEach { line ->
                    val page = PDPage().also { doc.addPage(it) }
                    PDPageContentStream(doc, page).use {
                        it.beginText(); it.setFont(PDType1Font.HELVETICA, 12f); it.newLineAtOffset(50f, 700f)
                        it.showText(line); it.endText()
                    }
                }
            doc.save(pdf)
        }
        val status = mutableStateOf("")
        val uploading = mutableStateOf(true)
        val worker = thread {
            runBlocking {
                ProcessPdfUpload(ctx, Uri.fromFile(pdf), status, mutableStateOf("Elektroinstallateur/in EFZ"),
                    mutableStateOf(2), mutableStateOf("PDF-Kurs"), uploading)
            }
        }
        val seen = mutableSetOf<String>()
        var signedIn = false
        val end = System.currentTimeMillis() + 120_000
        while (uploading.value && System.currentTimeMillis() < end) {
            TestBackend.idle()
            seen += status.value
            if (!signedIn && status.value.startsWith("Chunk")) {
                Thread.sleep(1000) // the first call has been refused by now
                TestBackend.signInNewUser()
                signedIn = true
            }
            Thread.sleep(100)
        }
        worker.join(5000)
        TestBackend.idle()

        assertTrue(seen.toString(), "Chunk 1/1..." in seen)
        val questions = query("questions", "course", "PDF-Kurs").map { it.toObject(Question::class.java) }
        assertEquals("${questions.size} Fragen aus 2 Seiten gespeichert!", status.value)
        assertTrue(questions.any { "Ohm" in it.question || "Ohm" in it.answers })
        assertTrue(questions.any { "Volt" in it.question || "Volt" in it.answers })
        assertTrue(questions.all { it.profession == "Elektroinstallateur/in EFZ" && it.year == 2 })
        val course = query("courses", "title", "PDF-Kurs").single().toObject(Course::class.java)
        assertEquals("Elektroinstallateur/in EFZ", course.profession)
    }
}
