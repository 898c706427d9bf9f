/*
 * Sends one player's chosen answer index and answer time to the repository.
 */
package com.example.lernappk.duel

suspend fun submitDuelAnswer(repository: DuelRepository, duelId: String, isCreator: Boolean, index: Int, answerTime: Long) {
    repository.submitAnswer(duelId, isCreator, index, answerTime)
}
