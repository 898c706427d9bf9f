/*
 * Drives the launched main activity through a scripted list of taps and text entries, printing
 * every visible text after launch and again after each step. run launches the activity, moves the
 * Compose clock past the splash delay, then splits each step into a verb and an argument and acts
 * on the first matching node. show waits for idle and hands every root's semantics tree to
 * printTexts, which prints a node's texts before recursing into its children.
 */
package com.example.lernappk

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: runs MainActivity the way this machine hosts it (Robolectric, with
 * the stand-ins of stubs/ and their seed data) and prints the texts on the screen, then after
 * each step of -Dsteps ("tap:Label" or "type:Field label=text", separated by ';').
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.mainClock.advanceTimeBy(2_500) // the splash screen's two seconds
            show("Start")
            // Steps are split on ';' and blank entries are dropped, so an unset property gives no
            // steps and "tap:A;;" gives exactly one.
            for (step in System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
                // Only the first ':' splits, so "type:Ort=a:b" keeps "Ort=a:b" as the argument; a
                // step without ':' gets an empty argument.
                val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                when (verb) {
                    "tap" -> compose.onAllNodes(hasText(arg)).onFirst().apply { runCatching { performScrollTo() } }.performClick()
                    "type" -> {
                        // Only the first '=' splits too, so the typed text may itself contain '=';
                        // "type:Name" types an empty string.
                        val (label, text) = arg.split('=', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                        // Takes the first node that both accepts text input and matches the label,
                        // so fields are found by what the screen shows for them.
                        compose.onAllNodes(hasSetTextAction() and hasText(label)).onFirst().performTextInput(text)
                    }
                    else -> error("unknown step: $step")
                }
                show(step)
            }
        }
    }

    private fun show(title: String) {
        compose.waitForIdle()
        println("==== $title")
        // isRoot can match more than one root, such as a dialog's own window, so each tree is
        // printed in turn.
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printTexts(it) }
    }

    private fun printTexts(node: SemanticsNode) {
        // Editable content is wrapped in brackets to tell typed values apart from plain labels.
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" })
        texts.filter { it.isNotBlank() }.forEach { println("  $it") }
        node.children.forEach { printTexts(it) }
    }
}
