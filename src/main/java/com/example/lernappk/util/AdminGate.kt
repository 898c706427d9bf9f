/*
 * Restricts screens to admins using a live Firestore flag. rememberIsAdmin listens to the
 * signed-in user's document and mirrors its admin field into Compose state. adminGate reads that
 * state, shows a centered spinner while it is false, and pops the back stack once 1.5 s pass
 * without admin rights.
 */
package com.example.lernappk.util

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.delay

/**
 * Die Admin-Rolle des angemeldeten Nutzers, live aus users/{uid}.admin (true = Admin).
 * Bis das Dokument gelesen ist und ohne Anmeldung: false.
 */
@Composable
fun rememberIsAdmin(): State<Boolean> {
    val uid = FirebaseAuth.getInstance().currentUser?.uid
    // Keyed on uid, so a different signed-in user starts again at false instead of inheriting the
    // previous user's role.
    val isAdmin = remember(uid) { mutableStateOf(false) }
    DisposableEffect(uid) {
        val reg = uid?.let {
            FirebaseFirestore.getInstance().collection("users").document(it)
                .addSnapshotListener { snap, _ -> isAdmin.value = snap?.getBoolean("admin") == true }
        }
        onDispose { reg?.remove() }
    }
    return isAdmin
}

@Composable
fun adminGate(
    navController: NavHostController,
): Boolean {
    val isAdmin by rememberIsAdmin()
    var checked by remember { mutableStateOf(false) }
    // Safety net: if role doesn't update within 1.5 s, redirect anyway
    LaunchedEffect(Unit) { delay(1500); checked = true }
    // Reruns whenever the role or the timer flag changes. A role that turns true before 1.5 s
    // prevents the pop, while a missing or false admin field pops at 1.5 s.
    LaunchedEffect(isAdmin, checked) {
        if (checked && !isAdmin) navController.popBackStack()
    }
    if (!isAdmin) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    }
    return isAdmin
}
