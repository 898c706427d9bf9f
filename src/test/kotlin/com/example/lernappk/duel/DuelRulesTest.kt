/*
 * Exercises DuelRepository's round scoring and joining against TestBackend, plus the pure
 * duelXpEarned formula. Duel documents are written directly with both answers at -1. round() then
 * submits both answers and has the creator evaluate with correct answer 1, so scores, XP shares,
 * the question index and the final winner can be read back. Joining is tried with a bad code, the
 * creator's own code, missing or wrong-year entitlements, and a duel already taken.
 */
package com.example.lernappk.duel

import com.example.lernappk.TestBackend
import com.example.lernappk.course.buildLehrjahrKey
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DuelRulesTest {
    private val repo = DuelRepository()
    private val prof = "Elektroinstallateur/in EFZ"

    /**
     * Writes an active duel with players c and j, questions q1 to qN, both scores 0 and both
     * answers -1 (unanswered).
     */
    private fun duel(id: String, questions: Int) {
        TestBackend.db.collection("duels").document(id).set(mapOf(
            "creatorId" to "c", "joinerId" to "j", "status" to "active",
            "questions" to (1..questions).map { "q$it" }, "currentQuestion" to 0,
            "creatorScore" to 0, "joinerScore" to 0, "creatorAnswer" to -1, "joinerAnswer" to -1
        ))
    }

    /** Both players answer one round (answer index, time in ms), then the creator evaluates it with correct answer 1. */
    private fun round(id: String, creator: Int, creatorMs: Long, joiner: Int, joinerMs: Long) = runBlocking {
        repo.submitAnswer(id, true, creator, creatorMs)
        repo.submitAnswer(id, false, joiner, joinerMs)
        repo.evaluateRound(id, 1)
    }

    private fun doc(id: String) = TestBackend.db.collection("duels").document(id).get().result

    @Test
    fun roundsScoreAdvanceAndFinishWithAWinner() {
        TestBackend.reset()
        duel("d1", 3)
        round("d1", 1, 1000, 1, 2000)          // both right: the faster creator +15, joiner +10
        var d = doc("d1")
        // After evaluation the round is closed: currentQuestion moves on and the creator's answer
        // is back to -1.
        assertEquals(listOf(15L, 10L, 1L), listOf(d.getLong("creatorScore"), d.getLong("joinerScore"), d.getLong("currentQuestion")))
        assertEquals(-1L, d.getLong("creatorAnswer"))
        // Besides the points, the round stores raw XP per player: 2.0 for the faster correct
        // answer and 0.5 for the slower one.
        assertEquals(2.0, d.getDouble("creatorXp")!!, 0.0)
        assertEquals(0.5, d.getDouble("joinerXp")!!, 0.0)
        assertEquals("active", d.getString("status"))
        round("d1", 0, 1000, 1, 3000)          // only the joiner right: +15
        // The creator times out while the joiner is right, so the joiner gets another 15 for 10 +
        // 15 + 15 = 40 against 15; after the third of three questions the duel is finished and the
        // joiner wins.
        round("d1", ANSWER_TIMEOUT, 30000, 1, 9000)
        d = doc("d1")
        assertEquals(listOf(15L, 40L), listOf(d.getLong("creatorScore"), d.getLong("joinerScore")))
        assertEquals("finished", d.getString("status"))
        assertEquals("joiner", d.getString("winner"))

        duel("d2", 1)
        // A slow right answer still beats a fast wrong one: 15 to 0, creator wins.
        round("d2", 1, 5000, 0, 1000)
        assertEquals("creator", doc("d2").getString("winner"))
        duel("d3", 1)
        // Both time out, 0 to 0, so the result is a draw.
        round("d3", ANSWER_TIMEOUT, 30000, ANSWER_TIMEOUT, 30000)
        assertEquals("draw", doc("d3").getString("winner"))
        duel("d4", 1)
        round("d4", 1, 2000, 1, 2000)          // a tie counts the creator as faster, for score as for XP
        assertEquals(listOf(15L, 10L), listOf(doc("d4").getLong("creatorScore"), doc("d4").getLong("joinerScore")))
    }

    @Test
    fun xpStaysWithin8To60AndTheLoserNeverGetsMoreThanTheWinner() {
        // A zero raw score still earns the floor of 8.
        assertEquals(8, duelXpEarned(0.0, 0.0, isWinner = false, isDraw = false, mult = 1.0))
        // Raw 30 is capped at 60, and a multiplier of 3 cannot lift it past the cap.
        assertEquals(60, duelXpEarned(30.0, 0.0, isWinner = true, isDraw = false, mult = 1.0))
        assertEquals(60, duelXpEarned(30.0, 30.0, isWinner = true, isDraw = false, mult = 3.0))
        // A winner with 6 raw against 2 gets 24, the +24 that DuelScreensTest expects on the
        // result screen.
        assertEquals(24, duelXpEarned(6.0, 2.0, isWinner = true, isDraw = false, mult = 1.0))
        // 20 raw would give 43, but the winner with 2 raw only gets 17.
        assertEquals(17, duelXpEarned(20.0, 2.0, isWinner = false, isDraw = false, mult = 1.0))
        // In a draw the opponent's lower raw does not cap the result, so raw 20 keeps its 43
        // instead of the 17 a loser gets.
        assertEquals(43, duelXpEarned(20.0, 2.0, isWinner = false, isDraw = true, mult = 1.0))
        // Zero raw in a draw at multiplier 2 gives 16, twice the 8 that zero raw gives at
        // multiplier 1.
        assertEquals(16, duelXpEarned(0.0, 0.0, isWinner = false, isDraw = true, mult = 2.0))
    }

    @Test
    fun joiningNeedsAWaitingForeignDuelAndTheLehrjahrEntitlement() = runBlocking {
        TestBackend.reset()
        val creator = TestBackend.signInNewUser()
        // The returned code is the document id of the new duel, which gets at least three
        // questions.
        val code = repo.createDuel(creator, prof, 1, "Grundlagen Elektrotechnik", 45)
        assertEquals(code, doc(code).id)
        assertTrue((doc(code).get("questions") as List<*>).size >= 3)
        // An unknown code and the creator joining their own duel both give INVALID_CODE.
        assertEquals(JoinResult.INVALID_CODE, repo.joinDuel("999999x", creator))
        assertEquals(JoinResult.INVALID_CODE, repo.joinDuel(code, creator))

        val joiner = TestBackend.signInNewUser()
        // Without entitlements, and with only the year-2 key, joining a year-1 duel is NO_ACCESS;
        // the year-1 key lets the join succeed and turns the duel active.
        assertEquals(JoinResult.NO_ACCESS, repo.joinDuel(code, joiner))
        entitle(joiner, buildLehrjahrKey(prof, 2))
        assertEquals(JoinResult.NO_ACCESS, repo.joinDuel(code, joiner))
        entitle(joiner, buildLehrjahrKey(prof, 1))
        assertEquals(JoinResult.SUCCESS, repo.joinDuel(code, joiner))
        assertEquals(listOf("active", joiner), listOf(doc(code).getString("status"), doc(code).getString("joinerId")))

        val third = TestBackend.signInNewUser()
        entitle(third, buildLehrjahrKey(prof, 1))
        // Once a joiner is in, the duel is no longer open, so a third entitled user gets
        // INVALID_CODE.
        assertEquals(JoinResult.INVALID_CODE, repo.joinDuel(code, third))
    }

    /**
     * set replaces the whole entitlements document, so each call leaves exactly one key in access.
     */
    private fun entitle(uid: String, key: String) {
        TestBackend.db.collection("users").document(uid).collection("private").document("entitlements")
            .set(mapOf("access" to listOf(key)))
    }
}
