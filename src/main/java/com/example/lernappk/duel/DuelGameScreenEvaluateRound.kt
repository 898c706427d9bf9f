/*
 * Asks the repository to score the current round of a duel against the question's correct answer.
 */
package com.example.lernappk.duel

suspend fun evaluateDuelRound(repository: DuelRepository, duelId: String, question: DuelQuestion) {
    repository.evaluateRound(duelId, question.correctAnswer)
}
