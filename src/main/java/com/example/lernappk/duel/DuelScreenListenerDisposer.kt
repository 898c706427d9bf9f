package com.example.lernappk.duel

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.ListenerRegistration

private class DuelScreenListenerDisposer(
    private val listenerRegistrationDelegate: MutableState<ListenerRegistration?>
) : DisposableEffectResult {
    /**
     * Stops any pending duel listener when the effect is disposed. Null means none is registered.
     */
    override fun dispose() {
        (listenerRegistrationDelegate).value?.remove()
    }
}
