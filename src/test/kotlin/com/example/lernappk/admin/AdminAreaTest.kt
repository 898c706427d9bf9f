/*
 * Exercises the admin side against the Firestore backend. The tests cover four cases: a question
 * upload keyed by a content-derived id, changing a question's correct answer in the manage screen,
 * deleting a reported question, and the admin gate on the dashboard route. Every test starts from
 * TestBackend.reset. Where a screen checks rights, the test signs in a fresh account whose users
 * document carries the admin flag. Direct reads go through question, which drains the main looper
 * before returning.
 */
package com.example.lernappk.admin

import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.lernappk.TestBackend
import com.example.lernappk.data.model.Question
import com.example.lernappk.quiz.QuestionRepository
import com.example.lernappk.quiz.ReportRepository
import com.example.lernappk.ui.screens.ReportsScreen
import com.google.firebase.firestore.DocumentSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminAreaTest {
    @get:Rule
    val compose = createComposeRule()

    /** The seed's "ohmsche Gesetz" question; its document id follows QuestionRepository's MD5 rule. */
    private val ohmId = "908bcd7c296fdc1f5f84a80d3a675307"

    /**
     * The read completes through a listener on the main looper, so idle must run before snap is
     * used; snap!! throws if the read failed or never finished.
     */
    private fun question(id: String): DocumentSnapshot {
        var snap: DocumentSnapshot? = null
        TestBackend.db.collection("questions").document(id).get().addOnSuccessListener { snap = it }
        TestBackend.idle()
        return snap!!
    }

    @Test
    fun uploadKeepsAnExistingPictureUnderTheMd5Id() {
        TestBackend.reset()
        // Gives the stored question a picture so the upload below can show that it survives.
        TestBackend.db.collection("questions").document(ohmId).update("imageUrl", "file:///bild.png")
        val stored = question(ohmId).toObject(Question::class.java)!!
        // Outer blanks of the text do not change the id.
        QuestionRepository().uploadQuestions(listOf(stored.copy(question = " ${stored.question} ", answers = listOf("U = R · I", "I = U · R"), imageUrl = "")))
        // The upload's writes finish asynchronously; idling lets them land before the document is
        // read back.
        TestBackend.idle()
        val after = question(ohmId).toObject(Question::class.java)!!
        assertEquals(listOf("U = R · I", "I = U · R"), after.answers)
        assertEquals("file:///bild.png", after.imageUrl)
    }

    @Test
    fun anEditedQuestionStaysReadable() {
        TestBackend.reset()
        TestBackend.signInNewUser(mapOf("admin" to true))
        compose.setContent { ManageQuestionsScreen(rememberNavController(), "Grundlagen Elektrotechnik") }
        compose.waitForIdle()
        // Typing into the only text field narrows the list so the ohm question's row can be
        // clicked.
        compose.onNode(hasSetTextAction()).performTextInput("ohmsche")
        compose.onNodeWithText("Wie lautet das ohmsche Gesetz?").performClick()
        compose.onNodeWithText("Bearbeiten").performClick()
        // Option B is index 1; it is scrolled into view first because clicking a node outside the
        // visible area can fail.
        compose.onNodeWithText("B").performScrollTo().performClick()
        compose.onNodeWithText("Speichern").performClick()
        compose.waitForIdle()
        val edited = question(ohmId).toObject(Question::class.java)!!
        // Index 1 holds "U = R / I" in the seed, so the second check shows the answer order was
        // kept on save.
        assertEquals(1, edited.correctAnswer)
        assertEquals("U = R / I", edited.answers[edited.correctAnswer])
    }

    @Test
    fun removingAReportDeletesItsQuestion() {
        TestBackend.reset()
        TestBackend.signInNewUser(mapOf("admin" to true))
        // The report must be stored before ReportsScreen loads its list, hence the idle right
        // after.
        ReportRepository().reportQuestion(question(ohmId).toObject(Question::class.java)!!)
        TestBackend.idle()
        compose.setContent { ReportsScreen(rememberNavController()) }
        compose.waitForIdle()
        // The report shows the question and its right answer.
        compose.onNodeWithText("Wie lautet das ohmsche Gesetz?").assertExists()
        compose.onNodeWithText("U = R · I", substring = true).assertExists()
        compose.onNodeWithText("Enfernen", substring = true).performClick()
        compose.onNodeWithText("Löschen").performClick()
        compose.waitForIdle()
        // The delete is started from the UI but its Firestore task completes on the main looper,
        // so both waits are needed before checking existence.
        TestBackend.idle()
        assertFalse(question(ohmId).exists())
        compose.onNodeWithText("Keine gemeldeten Fragen", substring = true).assertExists()
    }

    @Test
    fun adminGatePopsNonAdminsAndLetsAdminsIn() {
        TestBackend.reset()
        val uid = TestBackend.signInNewUser()
        // lateinit because the controller only exists once composition has run.
        lateinit var nav: NavHostController
        compose.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "start") {
                composable("start") { Text("Start") }
                composable("admin") { AdminDashboardScreen(nav) {} }
            }
        }
        // First visit as a non-admin; after 2 s of Compose clock the gate is expected to have sent
        // navigation back to start.
        compose.runOnIdle { nav.navigate("admin") }
        compose.mainClock.advanceTimeBy(2000)
        compose.waitForIdle()
        assertEquals("start", nav.currentDestination?.route)

        // Same account, now flagged admin, so the second visit should stay on the admin route.
        TestBackend.db.collection("users").document(uid).update("admin", true)
        compose.runOnIdle { nav.navigate("admin") }
        // Letting navigation settle before advancing the clock ensures the gate's check runs
        // inside the 2 s advance.
        compose.waitForIdle()
        compose.mainClock.advanceTimeBy(2000)
        compose.waitForIdle()
        assertEquals("admin", nav.currentDestination?.route)
        compose.onNodeWithText("Gemeldete Fragen").assertExists()
    }
}
