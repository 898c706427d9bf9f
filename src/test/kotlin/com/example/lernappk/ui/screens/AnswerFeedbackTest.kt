/*
 * Drives the quiz's answer step and its XP crediting directly, without a screen, keeping the quiz
 * state in plain Compose state holders that the assertions read back. Each test starts from a
 * reset in-memory backend, a newly signed-in user and cleared quiz preferences, so no saved index
 * or score carries over from an earlier test.
 */
package com.example.lernappk.ui.screens

import androidx.compose.runtime.mutableStateOf
import com.example.lernappk.TestBackend
import com.example.lernappk.achievement.Achievement
import com.example.lernappk.course.SelectedCourse
import com.example.lernappk.data.model.Question
import com.example.lernappk.quest.QuestRepository
import com.example.lernappk.quiz.AnsweredQuestionRepository
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnswerFeedbackTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(QUIZ_PREFS, 0)
    private val q1 = Question("Elektroinstallateur/in EFZ", 1, "Feedbackkurs", "F1", listOf("ja", "nein"), 0)
    /**
     * Three questions that differ only in their text, so the stored answers sorted by question
     * come back in the order F1, F2, F3.
     */
    private val questions = mutableStateOf(listOf(q1, q1.copy(question = "F2"), q1.copy(question = "F3")))
    private val score = mutableStateOf(0)
    private val streak = mutableStateOf(0)
    private val wrong = mutableStateOf<List<Question>>(emptyList())
    private val index = mutableStateOf(0)
    private val level = mutableStateOf(1)
    private val finished = mutableStateOf(false)
    /**
     * A one-element array handed to flushXp as a counter it can change in place; the XP test shows
     * that it keeps the points already credited.
     */
    private val granted = IntArray(1)
    private lateinit var uid: String

    @Before
    fun signIn() {
        TestBackend.reset()
        uid = TestBackend.signInNewUser()
        SelectedCourse.course = "Feedbackkurs"
        prefs.edit().clear().commit()
    }

    /**
     * Always answers the question at the current index; the selection map and the chosen-answer
     * state are built from idx, so they agree with it.
     */
    private fun answer(idx: Int, tooFast: Boolean = false) {
        runTest {
            answerFeedbackAndAdvance(
                idx, questions.value[index.value], QuestRepository(), tooFast, mapOf(index.value to idx), false,
                prefs, AnsweredQuestionRepository(), score, streak, mutableStateOf(false), wrong, index, questions,
                mutableStateOf(idx), granted, level, mutableStateOf<Achievement?>(null), finished
            )
        }
        // Lets the backend run its queued listeners, so the stats and documents read next are
        // already written.
        TestBackend.idle()
    }

    private fun stat(name: String) = ((TestBackend.user(uid).get("questStats") as? Map<*, *>)?.get(name) as? Number)?.toInt() ?: 0

    @Test
    fun rightWrongAndTooFastAnswersScoreAndCountApart() {
        answer(0)
        assertEquals(10, score.value)
        assertEquals(1, streak.value)
        assertEquals(1, stat("qAnswered"))
        assertEquals(1, stat("qCorrect"))
        assertEquals(1, prefs.getInt("index", 0))
        assertEquals(10, prefs.getInt("score", 0))

        // A right but too fast answer gives no points, drops the streak to 0, and counts as
        // answered but not as correct.
        answer(0, tooFast = true)
        assertEquals(10, score.value)
        assertEquals(0, streak.value)
        assertEquals(2, stat("qAnswered"))
        assertEquals(1, stat("qCorrect"))

        // A wrong answer on the last question puts F3 in the wrong list, finishes the quiz and
        // removes the saved index, so nothing resumes.
        answer(1)
        assertEquals(listOf("F3"), wrong.value.map { it.question })
        assertEquals(3, stat("qAnswered"))
        assertEquals(1, stat("qCorrect"))
        assertTrue(finished.value)
        assertFalse(prefs.contains("index"))
        assertEquals(0, stat("perfectQuiz")) // 10 of 30 points is no perfect quiz

        val stored = TestBackend.db.collection("users").document(uid).collection("answeredQuestions").get().result
        // F2, the too fast answer, is still stored as correct, although qCorrect stayed at 1.
        assertEquals(listOf(true, true, false), stored.documents.sortedBy { it.getString("question") }.map { it.getBoolean("wasCorrect") })
        assertTrue(stored.documents.all { it.getString("mode") == "quiz" })
        assertEquals(1, TestBackend.db.collection("users").document(uid).collection("quizHistory").get().result.size())
        assertEquals(1L, TestBackend.user(uid).getLong("quizCount"))
    }

    @Test
    fun flushXpCreditsOnlyWhatWasNotGrantedYet() {
        score.value = 30
        // Trace: the first call credits 30. The repeat at the same score adds nothing, so xp stays
        // 30 and does not become 60. At score 120 only the missing 90 are added.
        flushXp(granted, false, prefs, score, level)
        TestBackend.idle()
        flushXp(granted, false, prefs, score, level)
        TestBackend.idle()
        assertEquals(30L, TestBackend.user(uid).getLong("xp"))
        score.value = 120
        flushXp(granted, false, prefs, score, level)
        TestBackend.idle()
        assertEquals(120L, TestBackend.user(uid).getLong("xp"))
        assertEquals(120, prefs.getInt("granted", 0))
        assertEquals(2, level.value)
    }
}
