/*
 * Walks the learning paths as a signed-in user: locked years, quiz, exam, flashcards, a
 * level-based profession, purchased courses and the evaluation. answerAll finds whichever known
 * question is on screen and taps the answer from the given map, pausing on both clocks. The tests
 * then check XP and the documents under users/<uid>. Access to paid years comes from grant, which
 * writes the entitlement keys.
 */
package com.example.lernappk.jobs

import com.example.lernappk.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LearningJobsTest : JobTest() {

    /**
     * Maps a question keyword to its answer label for the three Installationstechnik questions. A
     * question is recognised when its key appears on screen.
     */
    private val right = mapOf(
        "Schutzleiter" to "Grün-Gelb", "Neutralleiter" to "Blau", "FI" to "Fehlerstrom-Schutzschalter"
    )

    @Test
    fun yearsAreLockedWithoutPurchaseQvIsOpenAndCoursesAreListed() {
        start()
        tap("Elektro", exact = true)
        tap("Elektroinstallateur/in EFZ")
        // No year has been granted, so tapping 2. Lehrjahr leaves the year picker open. QV opens
        // without a purchase.
        tap("2. Lehrjahr")
        see("Lehrjahr wählen")
        tap("QV", exact = true)
        see("QV Repetition")
    }

    /** Answers the three questions of Installationstechnik with [given] (right by default), each after a reading pause. */
    private fun answerAll(given: Map<String, String> = right) = repeat(3) {
        pass(2_000)
        // Tries each key with see() and takes the first that does not throw. first() throws if
        // none matches, which fails the test.
        val q = given.keys.first { k -> runCatching { see(k); true }.getOrDefault(false) }
        tap(given.getValue(q), exact = true)
        pass(1_000)
    }

    @Test
    fun quizCreditsXpAndWritesHistory() {
        start()
        openHub()
        tap("Quiz starten")
        answerAll()
        see("Quiz beendet")
        val user = TestBackend.user(uid)
        // Three right answers must earn at least 30 XP.
        assertTrue((user.getLong("xp") ?: 0L) >= 30L)
        assertEquals(1, count("users/$uid/quizHistory"))
    }

    @Test
    fun examPassesWithAllAnswersRight() {
        start()
        openHub()
        tap("Prüfung", exact = true)
        tap("Prüfung starten")
        answerAll()
        see("Bestanden", exact = true)
        assertEquals(3, count("users/$uid/answeredQuestions"))
    }

    @Test
    fun flashcardFlipsAndAReportIsStored() {
        start()
        openHub()
        tap("Karteikarten")
        tap("FRAGE", exact = true)
        see("Tippen, um die Frage zu sehen")
        tap("Frage melden")
        tap("Ja, senden")
        assertEquals(1, count("reportedQuestions"))
    }

    @Test
    fun projektleiterLevelsAreLockedByPurchase() {
        start()
        grant("projektleiter_in_elektro_1")
        tap("Elektro", exact = true)
        tap("Projektleiter/in Elektro")
        tap("Stufe 2")
        see("Stufe wählen")
        tap("Stufe 1")
        see("Basis & Vorbereitung ET")
        see("Kurs wählen")
    }

    @Test
    fun myCoursesOpenThePurchasedYear() {
        start()
        grant("elektroinstallateur_1")
        tap("Profil", exact = true)
        tap("Meine Kurse")
        tap("Elektroinstallateur/in EFZ")
        see("Installationstechnik")
    }

    @Test
    fun evaluationListsAnswersAndDeletesACourse() {
        start()
        openHub()
        tap("Quiz starten")
        // Overriding one answer gives two right out of three. The evaluation must then show 2/3
        // together with the wrong answer, Grau.
        answerAll(right + ("Neutralleiter" to "Grau"))
        tap("Profil", exact = true)
        tap("Auswertung")
        tap("Installationstechnik")
        see("2/3 richtig")
        see("Deine Antwort: Grau")
        tap("Auswertung löschen")
        tap("Löschen", exact = true)
        assertEquals(0, count("users/$uid/answeredQuestions"))
    }
}
