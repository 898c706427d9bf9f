/*
 * Tests QuestRepository against the test backend. `checkQuests` awards each newly completed quest
 * only once, scales its XP by an active event's quest multiplier, and queues it in
 * `QuestRewardState`. `loadProgress` reports, for every quest, progress capped at the target plus
 * a done flag. The event is cleared after each test so it cannot leak into other tests.
 */
package com.example.lernappk.quest

import com.example.lernappk.TestBackend
import com.example.lernappk.event.TestEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuestRulesTest {
    @After
    fun noEvent() = TestEvent.clear()

    @Test
    fun checkAwardsOnceWithTheQuestMultiplier() {
        TestBackend.reset()
        // A `shopBought` count of 1 is enough to complete quest "buy1".
        val uid = TestBackend.signInNewUser(mapOf("questStats" to mapOf("shopBought" to 1)))
        // This starts an event whose settings include `questMult` 2.0.
        TestEvent.set(-1.0, 1.0, mapOf("questMult" to 2.0))
        // The reward queue is shared state, so it is cleared to see only this run's rewards.
        QuestRewardState.queue.clear()
        var first = emptyList<Quest>()
        QuestRepository().checkQuests { first = it }
        TestBackend.idle()
        assertEquals(listOf("buy1"), first.map { it.id })
        assertEquals(listOf("buy1"), QuestRewardState.queue.map { it.id })
        var user = TestBackend.user(uid)
        // Quest buy1 pays 20 XP, and 20 × 2 = 40.
        assertEquals(40L, user.getLong("xp"))
        assertEquals(listOf("buy1"), user.get("questsDone"))
        assertEquals(listOf("shop"), user.get("badges"))

        // The variable is nullable, so the test can tell "callback never ran" apart from an empty
        // result.
        var second: List<Quest>? = null
        QuestRepository().checkQuests { second = it }
        TestBackend.idle()
        // Since buy1 is now in `questsDone`, the second check awards nothing and the XP stays at
        // 40.
        assertEquals(emptyList<Quest>(), second)
        user = TestBackend.user(uid)
        assertEquals(40L, user.getLong("xp"))
    }

    @Test
    fun progressIsCappedAndDoneByCountOrRecord() {
        TestBackend.reset()
        // 37 answered questions, with "login3" already recorded as done.
        TestBackend.signInNewUser(mapOf("questStats" to mapOf("qAnswered" to 37), "questsDone" to listOf("login3")))
        var all = emptyList<QuestProgress>()
        QuestRepository().loadProgress { p, _ -> all = p }
        TestBackend.idle()
        val byId = all.associateBy { it.q.id }
        // There is one progress entry per defined quest.
        assertEquals(QUESTS.size, all.size)
        // For q10, 37 is capped to 10 and gives 100 %. For q50, 37 / 50 = 74 % and the quest is
        // not done.
        byId.getValue("q10").let { assertTrue(it.done); assertEquals(10, it.cur); assertEquals(100, it.pct) }
        byId.getValue("q50").let { assertFalse(it.done); assertEquals(37, it.cur); assertEquals(74, it.pct) }
        // A login quest counts as done through its entry in `questsDone`.
        assertTrue(byId.getValue("login3").done)
        assertFalse(byId.getValue("login5").done)
    }
}
