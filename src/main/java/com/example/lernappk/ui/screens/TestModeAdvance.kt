/*
 * Decides what happens after a test answer has been shown. After a short pause, it either ends the
 * test early, moves on to the next question, or marks the test finished. On a pass, it also awards
 * XP and bumps quest stats.
 */
package com.example.lernappk.ui.screens

import androidx.compose.runtime.MutableState
import com.example.lernappk.data.model.Question
import com.example.lernappk.data.user.UserRepository
import com.example.lernappk.quest.QuestRepository
import kotlinx.coroutines.delay

/**
 * Handle advancing to the next TEST question or ending the test.
 */
internal suspend fun advanceTestMode(
    isCorrect: Boolean,
    maxErrors: Int,
    questions: List<Question>,
    errorCount: MutableState<Int>,
    failedEarly: MutableState<Boolean>,
    currentIndex: MutableState<Int>,
    selectedAnswer: MutableState<Int?>,
    testFinished: MutableState<Boolean>,
    correctCount: MutableState<Int>
) {
    // The 900 ms pause keeps the answered state visible before any state changes.
    delay(900)
    // Only a wrong answer can end the test early, and errorCount is read as it stands. For
    // example, with maxErrors 3 and errorCount 3 the test stops here and testFinished stays false.
    if (!isCorrect && errorCount.value >= maxErrors) {
        failedEarly.value = true
        return
    }
    // With an empty questions list, lastIndex is -1, so the test goes straight to finished.
    if (currentIndex.value < questions.lastIndex) {
        currentIndex.value++
        selectedAnswer.value = null
    } else {
        testFinished.value = true
        // award score + grade stats only on a pass
        if (errorCount.value <= maxErrors) {
            // Each correct answer is worth 10 XP, so 8 correct answers give 80.
            UserRepository().addXp(correctCount.value * 10)
            val quests = QuestRepository()
            quests.bumpStat("examsPassed")
            val gradeStr = computeSwissGrade(correctCount.value, questions.size)
            // The grade string may use a comma as its decimal separator, so "5,5" becomes 5.5. An
            // unparsable string falls back to 1.0, which never reaches the 6.0 bump.
            val g = gradeStr.replace(',', '.').toDoubleOrNull() ?: 1.0
            if (g >= 6.0) quests.bumpStat("examGrade6")
        }
    }
}
