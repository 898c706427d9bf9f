/*
 * Lets a DisposableEffect remove a Firestore listener on dispose; a null registration makes
 * dispose do nothing.
 */
package com.example.lernappk.ui.navigation

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

class RegistrationDisposable(private val registration: ListenerRegistration?) :
    DisposableEffectResult {
    override fun dispose() {
        registration?.remove()
    }
}
