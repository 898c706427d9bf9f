/*
 * Checks how QuestionGenerator turns model text into questions from five inputs: a bare JSON
 * array, an object wrapping a questions list, a list cut short by an item without answers, plain
 * text, and an object under another key.
 */
package com.example.lernappk.ai.service

import com.example.lernappk.data.model.Question
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuestionGeneratorTest {

    @Test
    fun readsBareArraysAndWrappedListsAndKeepsWhatPrecedesBrokenJson() {
        val g = QuestionGenerator()
        assertEquals(
            listOf(Question(question = "A?", answers = listOf("x", "y"), correctAnswer = 1)),
            g.parseQuestions("""[{"question":"A?","answers":["x","y"],"correctAnswer":1}]""")
        )
        // The profession, year and course arguments are copied into each question; the leading
        // blank before the object does not stop parsing.
        val wrapped = g.generateQuestionObjects(
            """ {"questions":[{"question":"B?","answers":["p","q","r"],"correctAnswer":2}]}""", "Beruf", 3, "Kurs"
        )
        assertEquals(listOf(Question("Beruf", 3, "Kurs", "B?", listOf("p", "q", "r"), 2)), wrapped)
        // An item without answers ends the reading; the questions before it stay.
        val partial = g.parseQuestions("""[{"question":"C?","answers":["a"],"correctAnswer":0},{"question":"D?"}]""")
        assertEquals(listOf("C?"), partial.map { it.question })
        // Text with no JSON and an unknown wrapper key both yield an empty list rather than an
        // exception.
        assertTrue(g.parseQuestions("Fehler: kein JSON").isEmpty())
        assertTrue(g.parseQuestions("""{"fragen":[]}""").isEmpty())
    }
}
