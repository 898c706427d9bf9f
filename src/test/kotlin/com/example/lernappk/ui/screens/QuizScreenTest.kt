/*
 * Plays a whole quiz on the screen against the seeded questions of one course. It checks the
 * result, the XP written to the account and the level-up text. It also checks that removing the
 * screen clears the presence activity without crediting the XP a second time.
 */
package com.example.lernappk.ui.screens

import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.rememberNavController
import com.example.lernappk.TestBackend
import com.example.lernappk.course.SelectedCourse
import com.example.lernappk.course.SelectedYear
import com.example.lernappk.data.user.Presence
import com.example.lernappk.profession.SelectedProfession
import com.example.lernappk.quiz.TrainingSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class QuizScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun aQuizRunsToItsResultCreditsXpOnceAndShowsTheLevelUp() {
        TestBackend.reset()
        val uid = TestBackend.signInNewUser(mapOf("xp" to 80))
        SelectedProfession.profession = "Elektroinstallateur/in EFZ"
        SelectedYear.year = 2
        SelectedCourse.course = "Schutzmassnahmen"
        TrainingSession.active = false
        // Maps each question text of the course to the text of its right answer from the seed
        // data, so the loop can answer in whatever order the screen uses.
        val right = TestBackend.db.collection("questions").whereEqualTo("course", "Schutzmassnahmen").get().result
            .associate { it.getString("question")!! to (it.get("answers") as List<*>)[it.getLong("correctAnswer")!!.toInt()] as String }
        var shown by mutableStateOf(true)
        // shown lets the test remove QuizScreen later and check what happens when it leaves
        // composition.
        compose.setContent { if (shown) QuizScreen(rememberNavController()) }
        compose.waitForIdle()
        assertEquals("Schutzmassnahmen", Presence.activity)

        repeat(right.size) { i ->
            compose.onNodeWithText("Frage ${i + 1} / ${right.size}").assertExists()
            // Finds which of the known questions is on screen now.
            val question = right.keys.single { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
            // Lets two seconds of looper time pass before answering. The XP check needs every
            // answer to score, and AnswerFeedbackTest shows that too fast answers score nothing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            compose.onNodeWithText(right.getValue(question)).performClick()
            // Moves Compose's clock on, so the screen reaches the next question before the loop
            // checks its counter.
            compose.mainClock.advanceTimeBy(1000)
            compose.waitForIdle()
        }
        TestBackend.idle()
        compose.waitForIdle()
        compose.onNodeWithText("Quiz beendet").assertExists()
        compose.onNodeWithText("${right.size} von ${right.size} richtig").assertExists()
        // 80 + 10 per right answer + 60 from the "perfect quiz" quest: level 2.
        // The points reach the account (quests finished by the quiz may add more) and lift the level.
        val xp = TestBackend.user(uid).getLong("xp")!!
        assertTrue(xp >= 80L + 10 * right.size)
        compose.onNodeWithText("erreicht!", substring = true).assertExists()

        shown = false
        compose.waitForIdle()
        TestBackend.idle()
        assertEquals("", Presence.activity)
        // The unchanged XP shows that leaving the screen credits nothing more.
        assertEquals(xp, TestBackend.user(uid).getLong("xp"))
    }
}
