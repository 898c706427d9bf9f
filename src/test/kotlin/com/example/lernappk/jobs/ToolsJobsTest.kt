/*
 * Covers the tools: ET exercises with solution and calculator, the ET task builder, the
 * measurement bench, visualisation sliders, dossier notes, primary-school maths and a web area.
 * texts() gathers every Text semantics value on screen. Tests use it to compare the screen before
 * and after a change or to parse a task. webUrl from JobTest reads the address the WebView last
 * loaded.
 */
package com.example.lernappk.jobs

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToolsJobsTest : JobTest() {

    /**
     * The Elektro screen is recognised by its GRATIS label.
     */
    private fun openElektro() {
        tap("Elektro", exact = true)
        see("GRATIS")
    }

    /** Every text on the screen. */
    private fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
            // A node may carry several text parts. All of them are added in tree order, starting
            // from the roots returned for isRoot().
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.children.forEach { walk(it) }
        }
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { walk(it) }
        return out
    }

    @Test
    fun etModeSolvesATopicTaskAndMakesANewOne() {
        start()
        openElektro()
        tap("Elektronikfachkraft")
        tap("Überspringen")
        tap("Ohmsches Gesetz")
        see("Gegeben:")
        tap("Lösung", exact = true)
        see("Lösung:")
        tap("Neue Aufgabe")
        // A new task must clear the solution shown before.
        compose.onAllNodesWithText("Lösung:", substring = true).assertCountEquals(0)
        tap("Rechner")
        see("Taschenrechner")
    }

    @Test
    fun etTasksListTopicsAndTheBuilderRunsTheSolver() {
        start()
        tap("Profil", exact = true)
        tap("ET-Aufgaben")
        see("ÜBEN NACH LEHRJAHR")
        tap("Eigene Aufgabe bauen")
        tap("Auswerten", exact = true)
        // Evaluating the builder's circuit as it first opens must ask for a voltage source.
        see("Füge eine Spannungsquelle ein.")
    }

    @Test
    fun measurementBenchShowsItsTaskAndSwitchesOn() {
        start()
        openElektro()
        tap("Messungen")
        tap("Strommessung (Reihe)")
        see("Aufgabe 1")
        see("Strommessung")
        tap("Einschalten")
        see("Eingeschaltet")
        see("Verdrahte die Schaltung")
    }

    @Test
    fun visualisationValuesFollowTheSliders() {
        start()
        openElektro()
        tap("Visualisierungen")
        tap("Überspringen")
        tap("Kompensation")
        see("cos φ nach")
        val before = texts()
        val sliders = compose.onAllNodes(androidx.compose.ui.test.SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // Sets the third slider (index 2) to 100. Any change in the screen's texts shows that the
        // values follow it.
        sliders[2].performSemanticsAction(SemanticsActions.SetProgress) { it(100f) }
        compose.waitForIdle()
        assertTrue(texts() != before)
    }

    @Test
    fun dossierAddsANoteThatMyDossiersList() {
        start()
        openHub()
        tap("Dossier", exact = true)
        tap("+ Notiz")
        type("Text", "Schutzleiter immer grün-gelb")
        tap("Speichern", exact = true)
        see("Schutzleiter immer grün-gelb")
        tap("Profil", exact = true)
        tap("Meine Dossiers")
        see("1 Einträge")
    }

    @Test
    fun primarySchoolChecksAnAnswer() {
        start()
        tap("Primar & Oberstufe")
        tap("Primarschule")
        tap("1. Klasse")
        tap("Mathematik")
        tap("Addition")
        // Parses the task shown as "a + b", for example 3 + 4 gives 7, and types the sum back.
        val sum = texts().firstNotNullOf { Regex("^(\\d+) \\+ (\\d+)$").find(it) }.destructured
            .let { (a, b) -> a.toInt() + b.toInt() }
        type("Antwort", "$sum")
        tap("Prüfen", exact = true)
        see("Richtig!")
    }

    @Test
    fun webAreaLoadsItsPageWithAToken() {
        start()
        tap("Kanti-Aufnahmeprüfung")
        val url = webUrl()!!
        // The URL doubles as the assertion message, so a failing run shows what was loaded.
        assertTrue(url, url.endsWith("#/kanti") && "token=" in url)
    }
}
