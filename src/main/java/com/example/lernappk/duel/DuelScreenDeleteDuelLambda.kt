package com.example.lernappk.duel

import androidx.compose.runtime.MutableState

private class DuelScreenDeleteDuelLambda(
    private val repo: DuelRepository,
    private val createdCodeDelegate: MutableState<String>
) {
    /**
     * Reads the code at call time, so it targets the most recently stored duel.
     */
    suspend operator fun invoke() {
        repo.deleteDuel((createdCodeDelegate).value)
    }

}
