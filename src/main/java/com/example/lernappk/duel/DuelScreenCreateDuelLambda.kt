package com.example.lernappk.duel

import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.ListenerRegistration

private class DuelScreenCreateDuelLambda(
    private val repo: DuelRepository,
    private val userId: String,
    private val profession: String,
    private val year: Int,
    private val course: String,
    private val selectedTimeDelegate: MutableState<Int>,
    private val createdCodeDelegate: MutableState<String>,
    private val waitingForOpponentDelegate: MutableState<Boolean>,
    private val inviteFriendUidDelegate: MutableState<String?>,
    private val inviteRepo: DuelInviteRepository,
    private val faecherLabel: String,
    private val myNameDelegate: MutableState<String>,
    private val onDuelStarted: (code: String, isCreator: Boolean) -> Unit,
    private val listenerRegistrationDelegate: MutableState<ListenerRegistration?>,
    private val errorMessageDelegate: MutableState<String>,
    private val isLoadingDelegate: MutableState<Boolean>
) {
    /**
     * Stores the new code, optionally invites a friend, then waits for the duel to turn active.
     */
    suspend operator fun invoke() {
        val duelCode = repo.createDuel(
            userId,
            profession,
            year,
            course,
            (selectedTimeDelegate).value
        )
        // An empty code signals failure: nothing is stored, no invite is sent and no listener is
        // registered.
        if (duelCode.isNotEmpty()) {
            (createdCodeDelegate).value = duelCode
            (waitingForOpponentDelegate).value = true

            // Send an invite to the selected friend
            (inviteFriendUidDelegate).value?.let { friendUid ->
                inviteRepo.send(friendUid, (myNameDelegate).value, duelCode, faecherLabel)
            }
            (listenerRegistrationDelegate).value = repo.listenToDuel(duelCode) { duel ->
                if (duel.status == "active") {
                    (listenerRegistrationDelegate).value?.remove()
                    // The listener is removed first so later snapshots cannot start the same duel
                    // twice.
                    onDuelStarted(duelCode, true)
                }
            }
        } else {
            (errorMessageDelegate).value = "Fehler beim Erstellen. Versuche es nochmal."
        }
        (isLoadingDelegate).value = false
    }

}
