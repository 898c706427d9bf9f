/*
 * Runs the profile screen in three ways: repeated visits, to see when the rank-up dialog appears;
 * every section link, against routes that only show their name; and editing the display name. Each
 * test first resets the in-memory backend and signs in a new user.
 */
package com.example.lernappk.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.lernappk.TestBackend
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun rankUpDialogOnlyOncePerNewTier() {
        TestBackend.reset()
        val uid = TestBackend.signInNewUser()
        val visit = mutableIntStateOf(0)
        // key on the visit counter drops and recreates ProfileScreen whenever the counter changes,
        // so each increment acts as a fresh visit with no remembered state.
        compose.setContent { key(visit.intValue) { ProfileScreen(rememberNavController()) } }
        compose.waitForIdle()
        // First visit only stores the baseline
        compose.onNodeWithText("Rang-Up!").assertDoesNotExist()

        // Raising the level to 10 after the baseline visit puts the user in a higher tier.
        TestBackend.db.collection("users").document(uid).update("level", 10)
        visit.intValue++
        compose.waitForIdle()
        compose.onNodeWithText("Rang-Up!").assertExists()
        compose.onNodeWithText("OK").performClick()

        // A third visit at the same level shows no dialog, so the tier already acknowledged is
        // kept between visits.
        visit.intValue++
        compose.waitForIdle()
        compose.onNodeWithText("Rang-Up!").assertDoesNotExist()
    }

    @Test
    @Config(qualifiers = "w411dp-h3000dp")
    fun sectionLinksOpenTheirRoutes() {
        TestBackend.reset()
        // The admin flag and one owned shop item go with the Admin-Bereich, Gemeldete Fragen and
        // Cosmetics: labels expected below.
        TestBackend.signInNewUser(mapOf("admin" to true, "shopOwned" to listOf("frame-neon")))
        val links = listOf(
            "Nächstes Level" to "rank", "Cosmetics:" to "sammlung", "Meine Kurse" to "meinekurse",
            "Meine Dossiers" to "meine_dossiers", "ET-Aufgaben" to "et_aufgaben", "Quests" to "quests",
            "Meine Sammlung" to "sammlung", "XP-Shop" to "shop", "Auswertung" to "statistik", "Freunde" to "freunde",
            "Admin-Bereich" to "admin", "Gemeldete Fragen" to "reports", "Konto & Support" to "settings",
            "Abmelden" to "login",
        )
        lateinit var nav: NavHostController
        compose.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "profile") {
                composable("profile") { ProfileScreen(nav) }
                // distinct is needed because sammlung is the target of two labels.
                links.map { it.second }.distinct().forEach { r -> composable(r) { Text("Ziel $r") } }
            }
        }
        for ((label, route) in links) {
            compose.waitForIdle()
            compose.onNodeWithText(label).performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Ziel $route").assertExists()
            // Goes back to the profile before the next label. Abmelden stays last, since the check
            // below shows that it signs the user out.
            compose.runOnUiThread { nav.popBackStack() }
        }
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun nameChangeIsTrimmedAndWritten_blankIsRefused() {
        TestBackend.reset()
        val uid = TestBackend.signInNewUser()
        compose.setContent { ProfileScreen(rememberNavController()) }
        compose.waitForIdle()
        // Clicking the shown name opens the field for editing it.
        compose.onNodeWithText("Testi").performClick()

        // A name made only of spaces is refused, and the stored name stays as it was.
        compose.onNode(hasSetTextAction()).performTextReplacement("   ")
        compose.onNodeWithText("Speichern").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Bitte gib einen Namen ein.").assertExists()
        assertEquals("Testi", TestBackend.user(uid).getString("name"))

        compose.onNode(hasSetTextAction()).performTextReplacement("  Neo ")
        compose.onNodeWithText("Speichern").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Gespeichert!").assertExists()
        assertEquals("Neo", TestBackend.user(uid).getString("name"))
    }
}
