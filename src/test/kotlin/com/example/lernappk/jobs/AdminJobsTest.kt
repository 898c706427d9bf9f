/*
 * Drives the admin area through the UI as a user whose profile has admin set to true, reached from
 * Profil via Admin-Bereich. Each test starts with fresh data through JobTest.start and taps by
 * visible labels. It then checks on-screen text or documents in TestBackend's database: a course
 * and questions made from a picked PDF, a question added by hand, and a report discarded. Further
 * checks cover the user total, the competence grid filter, the WebView address of a circuit mode
 * and two tool screens.
 */
package com.example.lernappk.jobs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.example.lernappk.TestBackend
import com.example.lernappk.quiz.ReportRepository
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminJobsTest : JobTest() {

    /**
     * Shared entry point for every admin test. The closing see() fails early if the dashboard did
     * not open.
     */
    private fun openAdmin() {
        start(fields = mapOf("admin" to true))
        tap("Profil", exact = true)
        tap("Admin-Bereich")
        see("KURSE · FRAGEN VERWALTEN")
    }

    @Test
    fun dashboardIsForAdminsAndLinksEveryAdminJob() {
        start()
        tap("Profil", exact = true)
        // A default user has no admin flag, so the entry must be absent. openAdmin then restarts
        // the app as an admin.
        compose.onAllNodes(hasText("Admin-Bereich")).assertCountEquals(0)
        openAdmin()
        listOf("PDF → Fragen", "PDF-Text testen", "Nutzer", "Gemeldete Fragen", "Kompetenzraster", "Lichtschaltungen",
            "Motorensteuerungen", "StromLab", "Elektriker-Spiel", "Installationstechnik").forEach { see(it) }
    }

    @Test
    fun pdfUploadMakesACourseWithQuestions() {
        openAdmin()
        val pdf = TestBackend.pdf(app, "Der Widerstand eines Leiters wird in Ohm gemessen.", "Die Spannung misst man mit dem Voltmeter.")
        tap("PDF → Fragen")
        tap("Informatiker/in EFZ")
        tap("QV", exact = true)
        type("Kurstitel", "PDF-Kurs")
        tap("PDF auswählen")
        pickResult(Uri.fromFile(pdf))
        tap("Fragen aus Text erzeugen")
        // Generation runs in the background, so the test waits up to 60 s until exactly one course
        // and at least one question with that title exist.
        compose.waitUntil(60_000) { TestBackend.query("courses", "title", "PDF-Kurs").size() == 1 && !TestBackend.query("questions", "course", "PDF-Kurs").isEmpty }
        see("Fragen aus 2 Seiten gespeichert")
    }

    @Test
    fun manageQuestionsListsAndAddsOne() {
        openAdmin()
        tap("Installationstechnik")
        // Installationstechnik shows three questions here, so saving one more must give four in
        // the database.
        see("3 Fragen")
        tap("+ Hinzufügen")
        type("Frage eingeben...", "Welche Farbe hat L1?")
        // Fills answer fields A to D by indexing into the string ABCD. A, Braun, is then marked as
        // the right answer.
        listOf("Braun", "Blau", "Grau", "Schwarz").forEachIndexed { i, a -> type("Antwort ${"ABCD"[i]}", a) }
        tap("A", exact = true)
        tap("Frage speichern")
        see("Frage gespeichert")
        assertEquals(4, TestBackend.query("questions", "course", "Installationstechnik").size())
    }

    @Test
    fun reportedQuestionIsDiscarded() {
        openAdmin()
        val q = TestBackend.query("questions", "course", "Installationstechnik").first().toObject(com.example.lernappk.data.model.Question::class.java)
        // The report is written directly through the repository and idled, so the reported list
        // shows it once the dashboard is reopened.
        ReportRepository().reportQuestion(q)
        TestBackend.idle()
        tap("← Zurück")
        tap("Gemeldete Fragen")
        see(q.question)
        tap("Verwerfen")
        assertEquals(0, TestBackend.db.collection("reportedQuestions").get().result.size())
    }

    @Test
    fun userListShowsTheRightTotal() {
        openAdmin()
        tap("Nutzer", exact = true)
        // start() signs in a single new user, so the total is 1.
        see("Total: 1")
    }

    @Test
    fun competenceGridFiltersByYear() {
        openAdmin()
        tap("Kompetenzraster")
        tap("Organisieren der Installationsarbeiten")
        tap("2. LJ")
        see("Technische Dokumentationen")
    }

    @Test
    fun circuitEditorLoadsThePageOfItsMode() {
        openAdmin()
        tap("Motorensteuerungen")
        assertEquals("file:///android_asset/schaltungen/motorensteuerungen.htm", webUrl())
    }

    @Test
    fun stromLabAndElektrikerSpielOpenTheirScreens() {
        openAdmin()
        tap("StromLab")
        see("Auswerten")
        tap("Zurück", exact = true)
        tap("Elektriker-Spiel")
        see("Strommessung (Reihe)")
    }

    /** Answers the content picker the way the system picker would. */
    private fun pickResult(uri: Uri) {
        scenarioActivity { a ->
            val shadow = org.robolectric.Shadows.shadowOf(a)
            // Takes the picker intent the app started and returns RESULT_OK with the file Uri as
            // data, as a real picker would.
            val started = shadow.nextStartedActivityForResult
            shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        compose.waitForIdle()
    }
}
