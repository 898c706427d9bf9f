/*
 * Runs the duel screens against TestBackend at a fixed 400 by 1000 dp size. It covers joining by
 * code with its error messages, the per-question timer of a running game, the invite banner's age
 * limit, and the XP and quest credit on the result screen. Each test resets the backend, signs in
 * a user and writes the duel or invite document directly before composing.
 */
package com.example.lernappk.duel

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.rememberNavController
import com.example.lernappk.TestBackend
import com.example.lernappk.course.buildLehrjahrKey
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class DuelScreensTest {
    @get:Rule
    val compose = createComposeRule()

    private val prof = "Elektroinstallateur/in EFZ"
    private val course = "Grundlagen Elektrotechnik"
    /**
     * A getter rather than a stored value, so it always returns TestBackend's current database
     * after a reset.
     */
    private val db get() = TestBackend.db

    /**
     * Grants only the year-1 key, the year of the duel the join test creates.
     */
    private fun entitle(uid: String) {
        db.collection("users").document(uid).collection("private").document("entitlements")
            .set(mapOf("access" to listOf(buildLehrjahrKey(prof, 1))))
    }

    private fun duelDoc(id: String) = db.collection("duels").document(id).get().result

    @Test
    fun joinerSeesWhyTheJoinIsRefusedAndStartsOnceEntitled() {
        TestBackend.reset()
        // Creates the duel as a first user; the second sign-in makes the joiner the current user
        // for the screen.
        val code = runBlocking { DuelRepository().createDuel(TestBackend.signInNewUser(), prof, 1, course) }
        val joiner = TestBackend.signInNewUser()
        var started: Pair<String, Boolean>? = null
        compose.setContent { DuelScreen(onDuelStarted = { id, c -> started = id to c }, onBack = {}) }
        compose.onNodeWithText("Duell beitreten", substring = true).performClick()
        // A code with no duel behind it shows Code ungültig and the real code without entitlement
        // shows nicht gekauft; onDuelStarted is called for neither.
        compose.onNode(hasSetTextAction()).performTextInput("123456")
        compose.onNodeWithText("Beitreten").performClick()
        compose.onNodeWithText("Code ungültig", substring = true).assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement(code)
        compose.onNodeWithText("Beitreten").performClick()
        compose.onNodeWithText("nicht gekauft", substring = true).assertExists()
        assertEquals(null, started)
        // With the key granted, the same code now starts the duel as joiner, reported as the code
        // paired with false.
        entitle(joiner)
        compose.onNodeWithText("Beitreten").performClick()
        compose.waitForIdle()
        assertEquals(code to false, started)
    }

    @Test
    fun aRunningGameAnswersWithTheTimeoutAfterThePerQuestionTime() {
        TestBackend.reset()
        val uid = TestBackend.signInNewUser()
        // Uses a real question of the course from TestBackend's questions collection, so the game
        // screen has a question to show.
        val qId = db.collection("questions").whereEqualTo("course", course).get().result.documents.first().id
        db.collection("duels").document("777777").set(mapOf(
            "creatorId" to uid, "joinerId" to "other", "status" to "active", "questions" to listOf(qId),
            "currentQuestion" to 0, "creatorAnswer" to -1, "joinerAnswer" to -1, "timePerQuestion" to 30
        ))
        // With the clock advanced by hand, the creator still has no answer 29 s after start; after
        // 31 s the screen has submitted ANSWER_TIMEOUT.
        compose.mainClock.autoAdvance = false
        compose.setContent { DuelGameScreen(duelId = "777777", isCreator = true, onFinished = {}) }
        compose.mainClock.advanceTimeBy(29_000)
        assertEquals(-1L, duelDoc("777777").getLong("creatorAnswer"))
        compose.mainClock.advanceTimeBy(2_000)
        compose.waitForIdle()
        assertEquals(ANSWER_TIMEOUT.toLong(), duelDoc("777777").getLong("creatorAnswer"))
        // The recorded time is the full 30 s of timePerQuestion, not the 31 s that actually
        // passed.
        assertEquals(30_000L, duelDoc("777777").getLong("creatorAnswerTime"))
    }

    @Test
    fun theInviteBannerIgnoresInvitesOlderThanTwoMinutes() {
        TestBackend.reset()
        val uid = TestBackend.signInNewUser()
        val invite = db.collection("duelInvites").document(uid)
        // An invite 121 s old is just past the two-minute window, so no banner shows; refreshing
        // createdAt to now makes it appear without composing again, so the banner follows the
        // document live.
        invite.set(mapOf("from" to "x", "fromName" to "Mia", "code" to "123456", "label" to "Duell",
            "createdAt" to System.currentTimeMillis() - 121_000))
        compose.setContent { DuelInviteBanner(rememberNavController()) }
        compose.waitForIdle()
        compose.onNodeWithText("Mia fordert dich heraus!").assertDoesNotExist()
        invite.update("createdAt", System.currentTimeMillis())
        compose.waitForIdle()
        compose.onNodeWithText("Mia fordert dich heraus!").assertExists()
    }

    @Test
    fun theResultCreditsXpAndDuelQuestsOnce() {
        TestBackend.reset()
        val uid = TestBackend.signInNewUser()
        val duel = db.collection("duels").document("555555")
        duel.set(mapOf("creatorId" to uid, "status" to "finished", "winner" to "creator",
            "creatorScore" to 40, "joinerScore" to 25, "creatorXp" to 6.0, "joinerXp" to 2.0))
        compose.setContent { DuelResultScreen(duelId = "555555", isCreator = true, onBack = {}) }
        compose.waitForIdle()
        compose.onNodeWithText("Gewonnen!").assertExists()
        // creatorXp 6.0 for a winner shows as +24, the value duelXpEarned gives for raw 6 against
        // 2.
        compose.onNodeWithText("+24 XP").assertExists()
        // A later score change appears on screen, while the XP and quests checked below are still
        // credited only once.
        duel.update("joinerScore", 26)
        compose.waitForIdle()
        compose.onNodeWithText("26").assertExists()
        val user = TestBackend.user(uid)
        val stats = user.get("questStats") as Map<*, *>
        // One duel played, one won, and a best win streak of 1.
        assertEquals(listOf(1L, 1L, 1L), listOf(stats["duelsPlayed"], stats["duelsWon"], stats["duelWinStreakBest"]))
        assertTrue((user.get("questsDone") as List<*>).containsAll(listOf("duel1", "duelw1")))
        // 24 duel XP plus the quests "duel1" (30) and "duelw1" (60), each credited once.
        assertEquals(114L, user.getLong("xp"))
    }
}
