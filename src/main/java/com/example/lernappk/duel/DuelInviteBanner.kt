/*
 * Shows an overlay banner at the top of the screen when a duel invite arrives for the signed-in
 * user, and lets the user accept or dismiss it. A repository listener is registered in a
 * DisposableEffect keyed on the user id. It feeds the latest invite row into Compose state and
 * drops rows older than two minutes. Accepting runs the duel repository's join in a coroutine. On
 * success it clears the invite and navigates to the duel game as a non-creator. Dismissing only
 * clears the invite. The invite, the accepting flag and the error text are state shared between
 * the listener and the button handlers.
 */
package com.example.lernappk.duel

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.example.lernappk.ui.navigation.Routes

import com.google.firebase.auth.FirebaseAuth

import kotlinx.coroutines.launch

/**
 * Duell-Einladungs-Banner.
 */
@Composable
fun DuelInviteBanner(navController: NavController) {
    // Both repositories are remembered, so recomposition keeps one instance of each. The listener
    // registration and the later clear calls therefore go to the same repo object.
    val repo = remember { DuelInviteRepository() }
    val duelRepo = remember { DuelRepository() }
    val scope = rememberCoroutineScope()
    // The user id is read on each composition. It also keys the effect below, so a change of
    // signed-in user removes the old listener and registers a new one.
    val currentUid = FirebaseAuth.getInstance().currentUser?.uid

    val invite = remember { mutableStateOf<DuelInviteRow?>(null) }
    val accepting = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf("") }

    // Firestore-Einladungen live beobachten; Einladungen älter als zwei Minuten werden ignoriert
    DisposableEffect(currentUid) {
        // Each delivered row replaces the invite shown in the banner, and a null row means there
        // is no invite.
        val reg = repo.listen { row ->
            if (row == null) {
                invite.value = null
            } else {
                // The age is in milliseconds against the device clock. For example, a row created
                // 30 000 ms ago is shown, and one created 150 000 ms ago is hidden. The check runs
                // only when the listener delivers a row, not on a timer.
                val age = System.currentTimeMillis() - row.createdAt
                if (age < 120_000L) {
                    invite.value = row
                } else {
                    invite.value = null
                }
            }
            // Every listener event wipes any error left by an earlier accept attempt.
            errorMsg.value = ""
        }
        // Removing the registration on dispose or on a key change stops updates from being written
        // into state that is no longer composed.
        onDispose { reg?.remove() }
    }

    val current = invite.value
    // The banner is composed only while an invite is held; otherwise the function emits nothing.
    if (current != null) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopCenter
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFFE0A93B),
                shadowElevation = 6.dp
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weight lets the text column take the remaining width, so the two buttons
                    // keep their natural size.
                    Column(modifier = Modifier.weight(1f)) {
                        // Blank sender names and blank labels fall back to fixed German defaults.
                        val sender = current.fromName.ifBlank { "Jemand" }
                        Text(
                            "$sender fordert dich heraus!",
                            color = Color(0xFF231600),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = current.label.ifBlank { "Quiz-Duell" },
                            color = Color(0xFF231600).copy(alpha = 0.85f),
                            fontSize = 12.sp,
                            maxLines = 1
                        )
                        if (errorMsg.value.isNotBlank()) {
                            Text(
                                text = errorMsg.value,
                                color = Color(0xFF7A1A1A),
                                fontSize = 12.sp
                            )
                        }
                    }

                    // The accepting flag disables this button for the whole join call, so a second
                    // join cannot start while one is in flight.
                    Button(
                        onClick = {
                            accepting.value = true
                            errorMsg.value = ""
                            scope.launch {
                                // The code comes from the invite captured at click time, so it is
                                // used even if the listener replaces the state meanwhile.
                                when (duelRepo.joinDuel(current.code, currentUid ?: "")) {
                                    // The invite is cleared before navigating, so the banner is
                                    // already gone when the duel screen opens.
                                    JoinResult.SUCCESS -> {
                                        // Einladung löschen, dann zum Duell navigieren
                                        repo.clear()
                                        invite.value = null
                                        navController.navigate(
                                            Routes.DuelGame.createRoute(current.code, isCreator = false)
                                        )
                                    }
                                    // The invite is kept, so the message stays visible and the
                                    // user can still dismiss it.
                                    JoinResult.NO_ACCESS -> {
                                        errorMsg.value = "Du hast keinen Zugang zu diesem Bereich."
                                    }
                                    JoinResult.INVALID_CODE -> {
                                        // Duell nicht mehr aktiv → Einladung aufräumen
                                        errorMsg.value = "Duell nicht mehr verfügbar."
                                        repo.clear()
                                        invite.value = null
                                    }
                                }
                                // The flag is reset after every outcome, including the successful
                                // one that navigated away.
                                accepting.value = false
                            }
                        },
                        enabled = !accepting.value,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF231600)
                        )
                    ) {
                        Text(
                            if (accepting.value) "…" else "Annehmen",
                            color = Color(0xFFFFD86B),
                            fontWeight = FontWeight.Bold
                        )
                    }

                    Spacer(modifier = Modifier.width(6.dp))

                    // Dismissing clears the stored invite through the repository and hides the
                    // banner at once, without waiting for the listener.
                    TextButton(onClick = {
                        repo.clear()
                        invite.value = null
                    }, content = dismissInviteButtonLabel)
                }
            }
        }
    }
}
