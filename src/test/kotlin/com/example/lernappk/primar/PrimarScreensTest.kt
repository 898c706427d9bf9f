/*
 * Compose UI tests, run under Robolectric, for the primary-school topic screen and the evaluation
 * screen. Before each test the backend is reset, a new user is signed in, and "kid1" ("Mia") is
 * made the active child. Statistics and mistakes are then written under `primar_kinder/kid1` and
 * read back or displayed. The topic test drives a quiz through clicks and text input, then checks
 * the saved statistics and mistake records. The evaluation test seeds data and compares the
 * vertical positions of rows.
 */
package com.example.lernappk.primar

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.example.lernappk.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class PrimarScreensTest {
    @get:Rule val compose = createComposeRule()
    /**
     * This must be the same child id that `activeChild` sets, or the assertions would read an
     * empty document.
     */
    private val kind = TestBackend.db.collection("primar_kinder").document("kid1")

    @Before
    fun activeChild() {
        // The backend is reset before signing in, and the child is set after the sign-in.
        TestBackend.reset()
        TestBackend.signInNewUser()
        PrimarKind.set(ApplicationProvider.getApplicationContext<Context>(), "kid1", "Mia")
    }

    @Test
    fun answersAreCheckedAndSavedForTheActiveChild() {
        // Topic t1 has two tasks: a multiple-choice one with answers "3" and "4" (richtig = 1, so
        // "4" is correct), and a free-text one whose solution is "7".
        TestBackend.db.collection("primar_themen").document("t1").set(mapOf(
            "titel" to "Plus", "klasse" to 2, "fach" to "mathematik", "aufgaben" to listOf(
                PrimarAufgabe("2 + 2", antworten = listOf("3", "4"), richtig = 1), PrimarAufgabe("3 + 4", "7"))))
        compose.setContent { PrimarThemaScreen(rememberNavController(), 2, "mathematik", "t1") }

        // Clicking "3" deliberately picks the wrong answer.
        compose.onNodeWithText("3").performClick()
        compose.onNodeWithText("Leider falsch. Richtig ist: 4").assertExists()
        compose.onNodeWithText("Weiter").performClick()
        // The padded input "  7 " is still accepted as correct, so surrounding spaces are ignored.
        compose.onNode(hasSetTextAction()).performTextInput("  7 ")
        compose.onNodeWithText("Prüfen").performClick()
        compose.onNodeWithText("Richtig!").assertExists()
        compose.onNodeWithText("Auswertung").performClick()
        compose.onNodeWithText("1 von 2 richtig").assertExists()
        // This flushes the pending backend writes before they are read.
        TestBackend.idle()

        // The statistics document id is class_subject_topic, here "2_mathematik_t1".
        val stat = kind.collection("statistik").document("2_mathematik_t1").get().result
        // The expected values are 1 correct out of 2, in 1 round.
        assertEquals(listOf(1L, 2L, 1L), listOf(stat.getLong("richtig"), stat.getLong("gesamt"), stat.getLong("runden")))
        assertEquals("Plus", stat.getString("themaName"))
        val fehler = kind.collection("fehler").get().result.documents
        // Only the wrongly answered task is logged, with its correct solution and the child's
        // name.
        assertEquals(1, fehler.size)
        assertEquals(listOf("2 + 2", "4", "Mia"), listOf("frage", "loesung", "kindName").map { fehler[0].getString(it) })
    }

    @Test
    fun evaluationShowsWeakestFirstAndNewestErrorsFirst() {
        // The helper writes a statistic with class 3 and 10 questions, so richtig 9, 1 and 3 mean
        // 90 %, 10 % and 30 %.
        fun stat(id: String, fach: String, name: String, richtig: Int) = kind.collection("statistik").document(id).set(mapOf(
            "fach" to fach, "thema" to id, "themaName" to name, "klasse" to 3, "richtig" to richtig, "gesamt" to 10, "runden" to 1))
        stat("a", "mathematik", "Addition", 9)
        stat("b", "mathematik", "Runden", 1)
        stat("c", "deutsch", "Artikel", 3)
        // Two mistakes differ only by timestamp: f1 has ts 1000 and f2 has ts 2000.
        kind.collection("fehler").document("f1").set(mapOf("fach" to "deutsch", "klasse" to 3, "frage" to "alt?", "loesung" to "x", "ts" to 1000))
        kind.collection("fehler").document("f2").set(mapOf("fach" to "deutsch", "klasse" to 3, "frage" to "neu?", "loesung" to "y", "ts" to 2000))
        compose.setContent { PrimarAuswertungScreen(rememberNavController()) }

        // Vertical order is compared using each node's top edge in root coordinates.
        fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
        // Deutsch 30 % before Mathematik 50 %; inside Mathematik 10 % before 90 %
        assertTrue(top("Deutsch") < top("Mathematik"))
        // Mathematik aggregates (9 + 1) / 20 = 50 %.
        compose.onNodeWithText("50 %").assertExists()
        assertTrue(top("Runden · 3. Klasse") < top("Addition · 3. Klasse"))
        // The row format is "richtig von gesamt richtig · percent · rounds".
        compose.onNodeWithText("1 von 10 richtig · 10 % · 1 Runden").assertExists()
        // The newer mistake (ts 2000) must appear above the older one.
        assertTrue(top("neu?") < top("alt?"))
    }
}
