/*
 * Checks that the dossier overview groups the user's entries by their bereich value, which joins a
 * profession and a year with two underscores. It also checks that tapping a profession selects it
 * and opens the dossier route.
 */
package com.example.lernappk.ui.screens

import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.lernappk.TestBackend
import com.example.lernappk.course.SelectedYear
import com.example.lernappk.profession.SelectedProfession
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeineDossiersScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun entriesAreGroupedByBereich() {
        TestBackend.reset()
        val uid = TestBackend.signInNewUser()
        val dossier = TestBackend.db.collection("users").document(uid).collection("dossier")
        // Two entries are for year 2, one is for year 0 of another profession, and one is an
        // ET-Aufgaben entry that the list must not show.
        listOf("Elektroinstallateur_in EFZ__2", "Elektroinstallateur_in EFZ__2", "Informatiker_in EFZ__0", "ET-Aufgaben__0")
            .forEach { dossier.add(mapOf("bereich" to it, "typ" to "notiz", "title" to "x")) }

        compose.setContent {
            val nav = rememberNavController()
            // The dossier route only shows a fixed text, which is enough to prove the navigation
            // happened.
            NavHost(nav, startDestination = "meine_dossiers") {
                composable("meine_dossiers") { MeineDossiersScreen(nav) }
                composable("dossier") { Text("Dossier geöffnet") }
            }
        }
        compose.waitForIdle()

        compose.onNodeWithText("2. Lehrjahr · 2 Einträge").assertExists()
        compose.onNodeWithText("Qualifikationsverfahren (QV) · 1 Einträge").assertExists()
        compose.onNodeWithText("ET-Aufgaben").assertDoesNotExist()
        compose.onNodeWithText("Informatiker_in EFZ").performClick()
        compose.onNodeWithText("Dossier geöffnet").assertExists()
        // Year 0 is the group shown as Qualifikationsverfahren (QV), as the counts asserted above
        // show.
        assertEquals("Informatiker_in EFZ" to 0, SelectedProfession.profession to SelectedYear.year)
    }
}
