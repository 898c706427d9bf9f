/*
 * Checks the electrical-engineering task generator, the Lehrjahr topic filter and the calculator's
 * expression Parser. Tasks are random, so each topic is sampled 25 times.
 */
package com.example.lernappk.et

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric: kotlin.random.Random probes android.os.Build in whatever class loader runs it first;
// outside the sandbox that breaks every later Robolectric test in the JVM.
@RunWith(RobolectricTestRunner::class)
class ETTasksTest {

    @Test
    fun everyTopicGivesTasksWithFiniteValues() {
        // Every task must keep its topic's key and formulas, contain no NaN or Infinity in any
        // text, have a digit in the solution and come with an SVG circuit.
        for (topic in ET_TOPICS) repeat(25) {
            val t = newTask(topic.key)
            assertEquals(topic.key, t.topicKey)
            assertEquals(topic.formeln, t.formeln)
            val text = t.frage + t.loesung + t.weg.joinToString() + t.circuit
            assertFalse("${topic.key}: $text", text.contains("NaN") || text.contains("Infinity"))
            assertTrue(topic.key, t.loesung.any { it.isDigit() } && t.circuit.startsWith("<svg"))
        }
        // An unknown key falls back to the first topic.
        assertEquals(ET_TOPICS[0].key, newTask("gibt-es-nicht").topicKey)
    }

    @Test
    fun lehrjahrFilterKeepsProjektleiterTopicsApart() {
        // Year 1 holds only year-1, non-Projektleiter topics, and any year above 4 gives the same
        // list as 4.
        assertTrue(topicsForLehrjahr(1).all { it.lj == 1 && !it.pl })
        assertEquals(topicsForLehrjahr(4), topicsForLehrjahr(9))
        assertTrue(topicsForLehrjahr(4).any { it.key == "leistungac" })
        assertTrue(projektleiterTopics().isNotEmpty() && projektleiterTopics().all { it.pl })
    }

    @Test
    fun calculatorParserFollowsOperatorRules() {
        fun calc(s: String) = Parser(s).parse()
        assertEquals(14.0, calc("2+3*4"), 1e-9)
        assertEquals(20.0, calc("(2+3)*4"), 1e-9)
        assertEquals(1.5, calc("10/4-1"), 1e-9)
        // Powers group from the right: 2^(3^2) = 2^9 = 512, not (2^3)^2 = 64.
        assertEquals(512.0, calc("2^3^2"), 1e-9)
        assertEquals(10.0, calc("sqrt(16)+(1+2)*2"), 1e-9)
        assertEquals(-1.0, calc("2-3"), 1e-9)
        // Empty input, letters, a dangling operator or a leading binary operator must throw rather
        // than return a number.
        for (bad in listOf("", "abc", "2+", "*3")) {
            assertTrue(bad, runCatching { calc(bad) }.isFailure)
        }
    }
}
