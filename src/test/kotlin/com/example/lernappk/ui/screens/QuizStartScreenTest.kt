/*
 * Checks that the quiz hub starts a training round from earlier wrong answers. One wrongly
 * answered question is saved for the selected profession, year and course, and then the weak-spots
 * entry is tapped. The quiz route, which here only shows the training question count, must then
 * report one question.
 */
package com.example.lernappk.ui.screens

import androidx.compose.material3.Text
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.lernappk.TestBackend
import com.example.lernappk.course.SelectedCourse
import com.example.lernappk.course.SelectedYear
import com.example.lernappk.data.model.Question
import com.example.lernappk.profession.SelectedProfession
import com.example.lernappk.quiz.AnsweredQuestionRepository
import com.example.lernappk.quiz.TrainingSession
import com.example.lernappk.ui.navigation.Routes
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuizStartScreenTest {
    @get:Rule val compose = createComposeRule()

    private fun showHub() {
        compose.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "quiz_start") {
                composable("quiz_start") { QuizStartScreen(nav) }
                // Reads TrainingSession.questions when the route opens, so the text shows what the
                // hub put into the session.
                composable(Routes.Quiz.route) { Text("Quiz mit ${TrainingSession.questions.size} Übungsfragen") }
            }
        }
        compose.waitForIdle()
    }

    private fun tap(text: String) {
        // Scrolls the hub's scrollable container to the entry first, since the entry may lie below
        // the visible area.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    @Test
    fun weakSpotsStartATrainingRoundOfTheWronglyAnsweredQuestions() {
        TestBackend.reset()
        val uid = TestBackend.signInNewUser()
        SelectedProfession.profession = "Elektroinstallateur/in EFZ"
        SelectedYear.year = 1
        SelectedCourse.course = "Installationstechnik"
        val q = Question(SelectedProfession.profession, 1, SelectedCourse.course, "Falsch beantwortet?", listOf("a", "b"), 0)
        AnsweredQuestionRepository().saveAnswer(q, q.course, q.profession, 1, wasCorrect = false)
        showHub()
        tap("Schwächen trainieren")
        // Lets the backend writes and listeners finish before the session and stats are read.
        TestBackend.idle()
        compose.waitForIdle()
        compose.onNodeWithText("Quiz mit 1 Übungsfragen").assertExists()
        assertTrue(TrainingSession.active && TrainingSession.retryMode)
        // Compared with 1L because the in-memory Firestore stores whole numbers as Long.
        assertTrue((TestBackend.user(uid).get("questStats") as Map<*, *>)["weakTrained"] == 1L)
    }
}
