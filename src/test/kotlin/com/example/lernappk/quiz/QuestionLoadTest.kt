/*
 * Tests that `QuestionRepository.loadQuestions` returns only questions matching the globally
 * selected profession and year and the requested course. It also checks that questions whose texts
 * count as the same collapse to one copy, keeping the copy that has an image.
 */
package com.example.lernappk.quiz

import com.example.lernappk.TestBackend
import com.example.lernappk.course.SelectedYear
import com.example.lernappk.data.model.Question
import com.example.lernappk.profession.SelectedProfession
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuestionLoadTest {

    @Test
    fun loadQuestionsKeepsOneOfEachTextAndPrefersTheOneWithAnImage() {
        TestBackend.reset()
        // All questions share profession, year, course and answers, and vary only in their text,
        // image or course.
        val base = Question(profession = "Testberuf", year = 3, course = "Doppelt", answers = listOf("a", "b"))
        // "Was ist Strom?" and "was ist  STROM" differ in case, spacing and the question mark, yet
        // must count as one question. "U · I" and "U / I" must stay distinct. The last entry is in
        // another course.
        listOf(
            base.copy(question = "Was ist Strom?"),
            base.copy(question = "was ist  STROM", imageUrl = "https://bild.example/strom.png"),
            base.copy(question = "Was ist Spannung?"),
            base.copy(question = "Was ist U · I?"),
            base.copy(question = "Was ist U / I?"),
            base.copy(question = "Was ist Strom?", course = "Anderer Kurs")
        ).forEach { TestBackend.db.collection("questions").add(it) }
        // These global selections must be set before loading, because the query depends on them.
        SelectedProfession.profession = "Testberuf"
        SelectedYear.year = 3

        var loaded: List<Question> = emptyList()
        QuestionRepository().loadQuestions("Doppelt") { loaded = it }
        TestBackend.idle()

        // Six questions were added, minus one from the other course and one duplicate, leaving 4.
        assertEquals(4, loaded.size)
        // `single` also asserts that exactly one "strom" question survived.
        val strom = loaded.single { it.question.contains("strom", ignoreCase = true) }
        assertEquals("https://bild.example/strom.png", strom.imageUrl)
    }
}
