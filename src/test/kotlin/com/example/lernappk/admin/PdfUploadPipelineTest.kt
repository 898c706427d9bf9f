/*
 * Runs the PDF upload pipeline end to end on a worker thread. Meanwhile the test thread pumps the
 * main looper, records every status text, and signs in partway through. The upload starts signed
 * out, so the first chunk request is expected to be refused and then retried once an account
 * exists. Afterwards the stored questions and course are checked against the profession, year and
 * title that were passed in.
 */
package com.example.lernappk.admin

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.example.lernappk.TestBackend
import com.example.lernappk.course.Course
import com.example.lernappk.data.model.Question
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class PdfUploadPipelineTest {

    /** Page 1 (questions) and page 2 (answers) go out as one chunk; a refused first call is tried again. */
    @Test
    fun pagesArePairedIntoOneChunkAndAFailedChunkIsRetried() {
        TestBackend.reset() // signed out: the generator refuses the first call
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val pdf = TestBackend.pdf(ctx, "Der Widerstand eines Leiters wird in Ohm gemessen.", "Die Spannung zwischen zwei Punkten misst man in Volt.")
        val status = mutableStateOf("")
        val uploading = mutableStateOf(true)
        // The upload runs off the test thread because its backend callbacks only arrive while the
        // loop below drains the main looper.
        val worker = thread {
            runBlocking {
                ProcessPdfUpload(ctx, Uri.fromFile(pdf), status, mutableStateOf("Elektroinstallateur/in EFZ"),
                    mutableStateOf(2), mutableStateOf("PDF-Kurs"), uploading)
            }
        }
        val seen = mutableSetOf<String>()
        var signedIn = false
        // The loop ends when uploading turns false or after 120 s, whichever comes first.
        val end = System.currentTimeMillis() + 120_000
        while (uploading.value && System.currentTimeMillis() < end) {
            TestBackend.idle()
            seen += status.value
            // Signs in exactly once, triggered by the first status that starts with "Chunk".
            if (!signedIn && status.value.startsWith("Chunk")) {
                Thread.sleep(1000) // the first call has been refused by now
                TestBackend.signInNewUser()
                signedIn = true
            }
            Thread.sleep(100)
        }
        // The join is bounded so a stuck worker cannot hang the test run.
        worker.join(5000)
        TestBackend.idle()

        // Two short pages make a single chunk, so "Chunk 1/1..." must have appeared; on failure
        // the message lists every status seen.
        assertTrue(seen.toString(), "Chunk 1/1..." in seen)
        val questions = TestBackend.query("questions", "course", "PDF-Kurs").map { it.toObject(Question::class.java) }
        // The final status reports the stored count against the page count, e.g. 4 stored
        // questions give "4 Fragen aus 2 Seiten gespeichert!".
        assertEquals("${questions.size} Fragen aus 2 Seiten gespeichert!", status.value)
        assertTrue(questions.any { "Ohm" in it.question || "Ohm" in it.answers })
        assertTrue(questions.any { "Volt" in it.question || "Volt" in it.answers })
        assertTrue(questions.all { it.profession == "Elektroinstallateur/in EFZ" && it.year == 2 })
        val course = TestBackend.query("courses", "title", "PDF-Kurs").single().toObject(Course::class.java)
        assertEquals("Elektroinstallateur/in EFZ", course.profession)
    }
}
