/*
 * Tests exam mode rules: the Swiss grade computed from the right answers, and advanceTestMode.
 * advanceTestMode moves through three questions and ends either finished, or failed once the error
 * count reaches the allowed maximum.
 */
package com.example.lernappk.ui.screens

import androidx.compose.runtime.mutableStateOf
import com.example.lernappk.TestBackend
import com.example.lernappk.data.model.Question
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TestModeRulesTest {

    @Test
    fun swissGradeRoundsToHalvesWithADecimalComma() {
        assertEquals("1,0", computeSwissGrade(0, 10))
        assertEquals("6,0", computeSwissGrade(10, 10))
        assertEquals("5,5", computeSwissGrade(9, 10))
        // The expected grades match 1 + 5 × correct / total rounded to the nearest half: 3 of 4
        // gives 4.75, which is shown as 5,0.
        assertEquals("5,0", computeSwissGrade(3, 4))
        assertEquals("4,0", computeSwissGrade(6, 10))
        // Zero questions gives the lowest grade and no division error.
        assertEquals("1,0", computeSwissGrade(0, 0))
    }

    private val questions = List(3) { Question(question = "P$it", answers = listOf("a", "b")) }
    private val errors = mutableStateOf(0)
    private val correct = mutableStateOf(0)
    private val failed = mutableStateOf(false)
    private val finished = mutableStateOf(false)
    private val index = mutableStateOf(0)

    private fun answer(ok: Boolean, maxErrors: Int) {
        // advanceTestMode receives the counters already updated.
        if (ok) correct.value++ else errors.value++
        runTest { advanceTestMode(ok, maxErrors, questions, errors, failed, index, mutableStateOf(0), finished, correct) }
        TestBackend.idle()
    }

    @Test
    fun theExamFailsAtMaxErrorsAndAPassAwardsXp() {
        TestBackend.reset()
        val uid = TestBackend.signInNewUser()
        answer(false, maxErrors = 2)
        assertFalse(failed.value)
        assertEquals(1, index.value)
        answer(true, maxErrors = 2)
        answer(true, maxErrors = 2)
        assertTrue(finished.value)
        assertFalse(failed.value)
        // 10 XP for each of the two right answers, 50 from the "first exam passed" quest.
        assertEquals(70L, TestBackend.user(uid).getLong("xp"))

        // Starts a second exam; correct keeps its count from the first.
        errors.value = 0; index.value = 0; finished.value = false
        answer(false, maxErrors = 2)
        // The second error reaches maxErrors 2, so the exam is failed and not finished.
        answer(false, maxErrors = 2)
        assertTrue(failed.value)
        assertFalse(finished.value)
    }
}
