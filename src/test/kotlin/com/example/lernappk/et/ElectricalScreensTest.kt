/*
 * Opens the ET, measurement, visualisation and competence-grid screens in a NavHost under
 * Robolectric. It works them with taps, slider actions and the test clock, checking both what they
 * show and what they write to TestBackend. The bench test taps by position, so its coordinates
 * depend on the fixed 411 by 891 dp screen.
 */
package com.example.lernappk.et

import androidx.compose.material3.Text
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.lernappk.TestBackend
import com.example.lernappk.bivo.BivoScreen
import com.example.lernappk.course.SelectedYear
import com.example.lernappk.mess.MessSpielScreen
import com.example.lernappk.mess.MessungenScreen
import com.example.lernappk.profession.SelectedProfession
import com.example.lernappk.viz.VisualisierungenScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ElectricalScreensTest {
    @get:Rule val compose = createComposeRule()
    private lateinit var nav: NavHostController

    /**
     * Starts on a plain start destination and navigates to the route once composition is idle, so
     * the screen under test sits above start on the back stack and popBackStack or a redirect has
     * somewhere to go.
     */
    private fun open(route: String) = compose.setContent {
        nav = rememberNavController()
        NavHost(nav, "start") {
            composable("start") { Text("Start") }
            composable("et_modus") { ETModusScreen(nav) }
            composable("et_aufgaben") { ETAufgabenScreen(nav) }
            composable("messungen") { MessungenScreen(nav) }
            composable("mess_spiel/{kat}") { MessSpielScreen(nav, it.arguments?.getString("kat") ?: "") }
            composable("visualisierungen") { VisualisierungenScreen(nav) }
            composable("admin_bivo") { BivoScreen(nav) }
        }
    }.also { compose.runOnIdle { nav.navigate(route) }; compose.waitForIdle() }

    @Test
    fun etModusOffersTheYearsTopicsAndSolvesWithCalculator() {
        TestBackend.reset()
        val uid = TestBackend.signInNewUser(mapOf("tutorialsSeen" to listOf("et")))
        // With year 1 the capacitor topic is absent; the chosen topic's solution opens, and the
        // calculator evaluates (2+3)*4 to 20.
        SelectedProfession.profession = "Elektroinstallateur/in EFZ"; SelectedYear.year = 1
        open("et_modus")
        compose.onNodeWithText("Kondensator").assertDoesNotExist()
        compose.onNodeWithText("Ohmsches Gesetz").performClick()
        compose.onNodeWithText("Lösung").performScrollTo().performClick()
        compose.onNodeWithText("Lösung: ", substring = true).assertExists()
        compose.onNodeWithText("🧮 Rechner").performClick()
        for (k in listOf("(", "2", "+", "3", ")", "*", "4")) compose.onNodeWithText(k).performClick()
        compose.onNodeWithText("=").performClick()
        compose.onNodeWithText("= 20").assertExists()
        // Opening the ET mode bumps the dotted field questStats.etOpened in the user document to
        // 1.
        assertEquals(1L, TestBackend.user(uid).getLong("questStats.etOpened"))

        SelectedProfession.profession = "Projektleiter/in Elektro"
        // Pops and navigates again so the screen composes anew with the Projektleiter profession,
        // which lists compensation but not Ohm's law.
        compose.runOnIdle { nav.popBackStack(); nav.navigate("et_modus") }
        compose.onNodeWithText("Blindleistungskompensation").assertExists()
        compose.onNodeWithText("Ohmsches Gesetz").assertDoesNotExist()
    }

    @Test
    fun etAufgabenListsAndDeletesOwnBuilds() {
        TestBackend.reset()
        val uid = TestBackend.signInNewUser()
        val dossier = TestBackend.db.collection("users").document(uid).collection("dossier")
        // One ET task stored as a dossier document with bereich ET-Aufgaben__0 and typ et-aufgabe;
        // etData holds a JSON task list whose answer is shown as → 2 A.
        dossier.add(mapOf("bereich" to "ET-Aufgaben__0", "typ" to "et-aufgabe", "title" to "Mein Kreis",
            "etData" to "{\"tasks\":[{\"q\":\"Strom durch R1?\",\"a\":\"2 A\"}]}"))
        TestBackend.idle()
        open("et_aufgaben")
        // The header counts the user's stored builds, here 1.
        compose.onNodeWithText("MEINE GEBAUTEN AUFGABEN (1)").assertExists()
        compose.onNodeWithText("Mein Kreis").performScrollTo().performClick()
        compose.onNodeWithText("→ 2 A").assertExists()
        compose.onNodeWithContentDescription("Aufgabe löschen").performClick()
        // Deleting asks for confirmation, and after Löschen the document is gone from the dossier
        // collection, not only from the list.
        compose.onNodeWithText("Löschen").performClick()
        compose.onNodeWithText("Mein Kreis").assertDoesNotExist()
        var left = -1
        dossier.get().addOnSuccessListener { left = it.size() }
        TestBackend.idle()
        assertEquals(0, left)
    }

    /** Taps a point of the bench, given in its 880 x 470 world units. */
    private fun tapBench(wx: Float, wy: Float) {
        // The bench is drawn 16 dp below the card showing Klemme→Klemme, with 12 dp side margins,
        // and scaled so 880 units fill the remaining width. At 411 dp wide that is (411 − 24) /
        // 880 ≈ 0.44 dp per unit, and d converts dp to pixels.
        val card = compose.onNodeWithText("Klemme\u2192Klemme", substring = true).fetchSemanticsNode().boundsInRoot
        val d = compose.density.density
        val left = 12 * d; val top = card.bottom + 16 * d
        val s = (compose.onRoot().fetchSemanticsNode().size.width - 24 * d) / 880f
        compose.onRoot().performTouchInput { click(Offset(left + wx * s, top + wy * s)) }
    }

    @Test
    fun messungenBenchMeasuresAndSwitchesTasksWithOtherParts() {
        TestBackend.reset()
        open("messungen")
        compose.onNodeWithText("Strommessung (Reihe)").performClick()
        // Walk on until a two-part task follows a one-part task.
        fun twoParts() = compose.onAllNodesWithText("Spule", substring = true).fetchSemanticsNodes().isNotEmpty() ||
            compose.onAllNodesWithText("zwei Widerst", substring = true).fetchSemanticsNodes().isNotEmpty()
        // prevOne remembers whether the previous task had one part; the loop stops on the first
        // two-part task that follows a one-part task, or after 60 steps.
        var prevOne = !twoParts()
        var n = 0
        while (!(twoParts() && prevOne) && n++ < 60) { prevOne = !twoParts(); compose.onNodeWithText("Weiter \u203a").performClick() }
        // L1 → A, COM → R/R1, R1 → part 2, part 2 → N; dial on A~.
        for ((x, y) in listOf(116f to 205f, 424f to 222f, 480f to 222f, 290f to 410f, 430f to 410f, 570f to 410f, 710f to 410f, 116f to 290f)) tapBench(x, y)
        tapBench(513.9f, 151.9f)
        // Switching on with the wiring and dial set above must report the ammeter as correctly in
        // series.
        compose.onNodeWithText("\u25cb Einschalten").performClick()
        compose.onNodeWithText("\u2022 Amperemeter korrekt in Serie.").assertExists()
        // Back to the one-part task: its bench must start empty, not with the old wires.
        compose.onNodeWithText("\u2039 Zur\u00fcck").performClick()
        // After going back, the switch again reads Einschalten, the state of a fresh bench.
        compose.onNodeWithText("\u25cb Einschalten").assertExists()
    }

    @Test
    fun visualisationsRecomputeLiveFromTheSliders() {
        TestBackend.reset()
        TestBackend.signInNewUser(mapOf("tutorialsSeen" to listOf("viz")))
        open("visualisierungen")
        compose.onNodeWithText("Kompensation").performClick()
        compose.onNodeWithText("0,57").assertExists()          // cos φ nach bei 50 µF
        // Sliders are found by their SetProgress action; setting the third one to 100 moves cos φ
        // from 0.57 to 0.96 without pressing anything else.
        val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        sliders[2].performSemanticsAction(SemanticsActions.SetProgress) { it(100f) }
        compose.onNodeWithText("0,96").assertExists()          // 100 µF
        // The explanation section is expanded and must mention that the active power stays the
        // same.
        compose.onNodeWithText("?  Erklärung — was macht was & warum?").performScrollTo().performClick()
        compose.onNodeWithText("Die Wirkleistung bleibt gleich", substring = true).assertExists()
    }

    @Test
    fun competenceGridWaitsForALateAdminRole() {
        TestBackend.reset()
        val uid = TestBackend.signInNewUser()
        // With the clock driven by hand, the admin role arrives 1 s after opening; 1.5 s later the
        // grid is still shown, so the screen waited for the role instead of leaving.
        compose.mainClock.autoAdvance = false
        open("admin_bivo")
        compose.mainClock.advanceTimeBy(1000)
        TestBackend.db.collection("users").document(uid).update("admin", true)
        TestBackend.idle()
        compose.mainClock.advanceTimeBy(1500)
        compose.waitForIdle()
        assertEquals("admin_bivo", nav.currentDestination?.route)

        // Revoking the role sends the screen back to start within 100 ms of clock time.
        TestBackend.db.collection("users").document(uid).update("admin", false)
        TestBackend.idle()
        compose.mainClock.advanceTimeBy(100)
        compose.waitForIdle()
        assertEquals("start", nav.currentDestination?.route)
    }
}
