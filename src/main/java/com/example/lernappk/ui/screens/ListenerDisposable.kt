/*
 * Removes a Firestore listener when its Compose effect is disposed; a null registration does
 * nothing.
 */
package com.example.lernappk.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

class ListenerDisposable(private val registration: ListenerRegistration?) : DisposableEffectResult {
    override fun dispose() { registration?.remove() }
}
