/*
 * Seeds 55 ranked users around one signed-in user. On the leaderboard screen it then checks the
 * own rank line, the loading of a second page while scrolling, and a friend request sent from a
 * listed user's public profile.
 */
package com.example.lernappk.ui.screens

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.navigation.compose.rememberNavController
import com.example.lernappk.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LeaderboardTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun ownRankCountsHigherXp_pagesLoadOnScroll_profileSendsRequest() {
        TestBackend.reset()
        for (i in 1..55) {
            // User i has 10·i XP, from 10 for u1 up to 550 for u55.
            TestBackend.db.collection("users").document("u$i").set(mapOf("name" to "U$i", "xp" to 10 * i, "level" to 1))
        }
        // 25 users have more than 305 XP
        val me = TestBackend.signInNewUser(mapOf("name" to "Ich", "xp" to 305))
        compose.setContent { LeaderboardScreen(rememberNavController()) }
        compose.waitForIdle()
        // Only u31 to u55 have more than 305 XP, which gives rank 26 among the 55 seeded users
        // plus the signed-in one.
        compose.onNodeWithText("Dein Rang: #26 / 56").assertExists()

        // Header + 50 entries on the first page; the second page loads near its end
        val list = compose.onNode(hasScrollAction())
        list.performScrollToIndex(50)
        compose.waitForIdle()
        // Index 57 lies past the header and all 56 entries, where the end-of-list text shows.
        list.performScrollToIndex(57)
        compose.onNodeWithText("Das war's — alle 56 Nutzer.").assertExists()
        compose.onNodeWithText("56.").assertExists()

        // Public profile of the last entry, friend request from it
        compose.onNodeWithText("U1").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Freundschaftsanfrage senden").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("✓ Anfrage an U1 gesendet!").assertExists()
        var sent = emptyList<Pair<String?, String?>>()
        // Task listeners run on the main looper, so sent is only filled after TestBackend.idle.
        TestBackend.db.collection("friendRequests").get().addOnSuccessListener { s -> sent = s.documents.map { it.getString("from") to it.getString("to") } }
        TestBackend.idle()
        assertEquals(listOf(me to "u1"), sent)
    }
}
