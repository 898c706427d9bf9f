package com.example.lernappk.duel

import androidx.compose.runtime.MutableState

private class DuelScreenJoinDuelLambda(
    private val repo: DuelRepository,
    private val userId: String,
    private val onDuelStarted: (code: String, isCreator: Boolean) -> Unit,
    private val joinCodeDelegate: MutableState<String>,
    private val errorMessageDelegate: MutableState<String>,
    private val isLoadingDelegate: MutableState<Boolean>
) {
    /**
     * Loading ends after every result, and only the failure branches set the error message.
     */
    suspend operator fun invoke() {
        val result = repo.joinDuel(
            (joinCodeDelegate).value,
            userId
        )
        when (result) {
            // Passes on the entered code, with false marking this user as the joiner.
            JoinResult.SUCCESS -> onDuelStarted((joinCodeDelegate).value, false)
            JoinResult.INVALID_CODE -> {
                (errorMessageDelegate).value = "Code ungültig oder Duell bereits gestartet"
            }
            JoinResult.NO_ACCESS -> {
                (errorMessageDelegate).value = "Zugang nicht möglich — du hast diesen Bereich nicht gekauft."
            }
        }
        (isLoadingDelegate).value = false
    }

}
