/*
 * Checks the pure rules of the user layer: LevelSystem's XP thresholds and progress inside a
 * level, RankSystem's tiers and prestige, and the Presence online window. It then runs
 * UserRepository.addXp against TestBackend and reads back the stored user document.
 */
package com.example.lernappk.data.user

import com.example.lernappk.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserRulesTest {

    @Test
    fun levelBoundariesAndProgressInsideALevel() {
        // Level 2 starts at 100 XP and level 3 at 220, so level 2 spans 120 XP; at 160 XP that is
        // 60 into the level out of 120 needed, which is progress 0.5.
        assertEquals(1, LevelSystem.levelForXp(0))
        assertEquals(1, LevelSystem.levelForXp(99))
        assertEquals(2, LevelSystem.levelForXp(100))
        assertEquals(3, LevelSystem.levelForXp(220))
        assertEquals(60, LevelSystem.xpIntoCurrentLevel(160))
        assertEquals(120, LevelSystem.xpNeededForCurrentLevel(160))
        assertEquals(0.5f, LevelSystem.progressInCurrentLevel(160), 0.0001f)
    }

    @Test
    fun ranksFollowTheirTiersAndPrestige() {
        val first = RankSystem.ranks.first()
        assertEquals(first, RankSystem.rankForLevel(first.minLevel))
        assertEquals(first, RankSystem.rankForLevel(first.maxLevel))
        // Tiers are contiguous: one level past the first rank's maxLevel lands in the second rank,
        // which is also what nextRank reports there.
        assertEquals(RankSystem.ranks[1], RankSystem.rankForLevel(first.maxLevel + 1))
        assertEquals(RankSystem.ranks[1], RankSystem.nextRank(first.maxLevel))
        val last = RankSystem.ranks.last()
        // The last rank is open-ended, so any high level maps to it and it has no next rank.
        assertEquals(Int.MAX_VALUE, last.maxLevel)
        assertEquals(last, RankSystem.rankForLevel(500))
        assertNull(RankSystem.nextRank(last.minLevel))
        // Prestige is 0 below level 100, 1 from 100 through 109 and 3 at 120.
        assertEquals(0, RankSystem.prestigeForLevel(99))
        assertEquals(1, RankSystem.prestigeForLevel(100))
        assertEquals(1, RankSystem.prestigeForLevel(109))
        assertEquals(3, RankSystem.prestigeForLevel(120))
    }

    @Test
    fun onlineForNinetySecondsAfterTheLastSign() {
        val now = System.currentTimeMillis()
        // The window is 90 seconds: a sign 89 s old counts as online, one 91 s old does not, and a
        // zero timestamp never does.
        assertTrue(Presence.isOnline(now - 89_000))
        assertFalse(Presence.isOnline(now - 91_000))
        assertFalse(Presence.isOnline(0))
    }

    @Test
    fun addXpRaisesXpCoinsAndLevel() {
        TestBackend.reset()
        val uid = TestBackend.signInNewUser(mapOf("xp" to 90, "coins" to 40))
        var done = false
        // From 90 XP and 40 coins, adding 30 gives 120 XP, 70 coins and level 2 because 120 passes
        // the 100 threshold; idle lets the backend's pending writes and the callback run before
        // the asserts.
        UserRepository().addXp(30) { done = true }
        TestBackend.idle()
        assertTrue(done)
        val user = TestBackend.user(uid)
        assertEquals(120L, user.getLong("xp"))
        assertEquals(70L, user.getLong("coins"))
        assertEquals(2L, user.getLong("level"))
    }
}
