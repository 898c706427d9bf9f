/*
 * Ends the duel screen's Firestore subscription when the composable effect that created it leaves
 * composition.
 */
package com.example.lernappk.duel

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.ListenerRegistration

class DuelGameScreenOnDispose(private val listenerRegistration: MutableState<ListenerRegistration?>) : DisposableEffectResult {
    override fun dispose() {
        // With no registration stored, dispose does nothing.
        listenerRegistration.value?.remove()
    }
}
