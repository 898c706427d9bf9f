/*
 * Looks up the id of the duel's current question, fetches that question, and publishes it together
 * with a fresh start timestamp.
 */
package com.example.lernappk.duel

import androidx.compose.runtime.MutableState

suspend fun loadCurrentQuestion(repository: DuelRepository, duelState: DuelState, currentQuestion: MutableState<DuelQuestion?>, questionStartTime: MutableState<Long>) {
    val idx = duelState.currentQuestion
    // An index past the list yields an empty id, which is still fetched.
    val qId = duelState.questions.getOrNull(idx) ?: ""
    val q = repository.fetchQuestion(qId)
    currentQuestion.value = q
    questionStartTime.value = System.currentTimeMillis()
}
