/*
 * Tests friendships against the test backend. `FriendsRepository.sendRequest` checks a code for
 * existence, own code, hidden users, pending requests in both directions and existing friendships.
 * `accept` turns a request into a friendship, and `FriendsScreen` shows online state and removes
 * friends. Repository calls act for whichever user was signed in last, so the tests switch users
 * with `signIn` between steps.
 */
package com.example.lernappk.social

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.rememberNavController
import com.example.lernappk.TestBackend
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class FriendsTest {
    @get:Rule val compose = createComposeRule()

    private fun signIn(uid: String) {
        // Signs in with the email stored in the user's document and the fixed password
        // "geheim123".
        FirebaseAuth.getInstance().signInWithEmailAndPassword(TestBackend.user(uid).getString("email")!!, "geheim123")
    }

    /** Sends a request by code as the signed-in user; returns "ok:<name>" or the error text. */
    private fun send(code: String): String {
        // `out` stays "" if neither callback runs.
        var out = ""
        // On success the callback receives the target user's name.
        FriendsRepository().sendRequest(code, "Me", "", { out = "ok:$it" }, { out = it })
        TestBackend.idle()
        return out
    }

    /**
     * These are the requests addressed to the signed-in user.
     */
    private fun requests(): List<FriendRequestRow> {
        var rows = emptyList<FriendRequestRow>()
        FriendsRepository().loadRequests { rows = it }
        TestBackend.idle()
        return rows
    }

    @Test
    fun requestByCodeChecksTheCodeAndExistingLinks_acceptMakesFriends() {
        TestBackend.reset()
        val bea = TestBackend.signInNewUser(mapOf("name" to "Bea", "friendCode" to "BBBBBB"))
        val hidden = TestBackend.signInNewUser(mapOf("friendCode" to "HHHHHH", "friendsHidden" to true))
        // Ann is signed in last, so she sends the first round of requests.
        val ann = TestBackend.signInNewUser(mapOf("name" to "Ann", "friendCode" to "AAAAAA"))

        assertEquals("Kein Nutzer mit diesem Code gefunden.", send("ZZZZZZ"))
        // The code is trimmed and matched case-insensitively, so " aaaaaa " is recognised as Ann's
        // own code. The expected text includes a trailing space.
        assertEquals("Das ist dein eigener Code. ", send(" aaaaaa "))
        assertEquals("Dieser Nutzer nimmt zurzeit keine Freundschaftsanfragen an.", send("HHHHHH"))
        assertEquals("ok:Bea", send("bbbbbb"))
        // A second request to the same user is refused while the first is pending, even with a
        // different case.
        assertEquals("Es läuft bereits eine Anfrage zwischen euch.", send("BBBBBB"))

        signIn(bea)
        // Bea's request back to Ann is refused because Ann's request is already open.
        assertTrue(send("AAAAAA").startsWith("Diese Person hat dir schon eine Anfrage geschickt"))
        // Bea has exactly one incoming request, and it comes from Ann.
        val req = requests().single()
        assertEquals(ann, req.from)
        var accepted = false
        FriendsRepository().accept(req, "Bea") { accepted = true }
        TestBackend.idle()
        assertTrue(accepted)
        // Accepting removes the request.
        assertTrue(requests().isEmpty())
        var friends = emptyList<FriendRow>()
        FriendsRepository().loadFriends { friends = it }
        TestBackend.idle()
        assertEquals(listOf(ann), friends.map { it.uid })

        signIn(ann)
        // Once they are friends, a new request between them is refused.
        assertEquals("Ihr seid bereits befreundet. ", send("BBBBBB"))
        // The hidden user never received a request.
        assertFalse(requests().any { it.from == hidden })
    }

    @Test
    @Config(qualifiers = "w411dp-h1600dp")
    fun friendListShowsOnlineStateAndRemoves() {
        TestBackend.reset()
        val now = System.currentTimeMillis()
        // `lastActive` set to now shows "Online". With `activity` it shows the quiz line instead,
        // and two minutes ago shows "Offline".
        val online = TestBackend.signInNewUser(mapOf("name" to "Olli", "lastActive" to now))
        val quiz = TestBackend.signInNewUser(mapOf("name" to "Quinn", "lastActive" to now, "activity" to "Elektro 1"))
        val offline = TestBackend.signInNewUser(mapOf("name" to "Otto", "lastActive" to now - 120_000))
        val me = TestBackend.signInNewUser()
        for (f in listOf(online, quiz, offline)) {
            // A friendship's document id is the two uids sorted and joined with "_", and its
            // members are both uids.
            TestBackend.db.collection("friendships").document(listOf(me, f).sorted().joinToString("_"))
                .set(mapOf("members" to listOf(me, f)))
        }
        compose.setContent { FriendsScreen(rememberNavController()) }
        compose.waitForIdle()
        compose.onNodeWithText("MEINE FREUNDE (3)").assertExists()
        compose.onNodeWithText("Online").assertExists()
        compose.onNodeWithText("im Quiz: Elektro 1").assertExists()
        compose.onNodeWithText("Offline").assertExists()

        // Sorted by last activity: the offline friend comes last
        compose.onAllNodesWithText("Entfernen")[2].performClick()
        compose.waitForIdle()
        // Both the header count and the removed friend's row update.
        compose.onNodeWithText("MEINE FREUNDE (2)").assertExists()
        compose.onNodeWithText("Otto").assertDoesNotExist()
    }
}
