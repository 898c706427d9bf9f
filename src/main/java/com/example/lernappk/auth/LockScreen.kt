/*
 * Shows a full-screen lock that unlocks the app through the device's fingerprint prompt. When it
 * first appears it starts the prompt through BiometricHelper. Success calls onUnlocked, while an
 * error message is kept in state and shown in red. If no helper can be built or biometrics are
 * unavailable, it clears the "biometric_lock_enabled" flag in "app_prefs" and unlocks at once. The
 * unlock button retries the prompt, and the logout button ends the Firebase session before calling
 * onLogout.
 */
package com.example.lernappk.auth

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.example.lernappk.ui.theme.darkBackground
import com.example.lernappk.ui.theme.errorRed
import com.example.lernappk.ui.theme.primaryYellow
import com.example.lernappk.ui.theme.textGray
import com.example.lernappk.ui.theme.textWhite
import com.google.firebase.auth.FirebaseAuth

@Composable
fun LockScreen(
    onUnlocked: () -> Unit,
    onLogout: () -> Unit
) {
    val context = LocalContext.current
    // Private preference file in which tryAuth clears the lock flag.
    val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    // An empty string means no error, and any other value is rendered as the red message below the
    // subtitle.
    var error by remember { mutableStateOf("") }

    // remember keeps one helper across recompositions. If the context is not a FragmentActivity,
    // or construction throws, helper stays null, and tryAuth treats that the same as missing
    // biometrics.
    val helper = remember {
        try {
            BiometricHelper(context as FragmentActivity)
        } catch (e: Exception) { null }
    }

    // A local function, so both the initial effect and the unlock button share the same checks and
    // callbacks.
    fun tryAuth() {
        // Without usable biometrics the lock is switched off and the app opens directly
        if (helper == null || !helper.isBiometricAvailable()) {
            prefs.edit().putBoolean("biometric_lock_enabled", false).apply()
            onUnlocked()
            return
        }
        // onError stores the message in state, which recomposes the screen and shows it; the
        // screen stays locked until a later success.
        helper.showBiometricPrompt(
            onSuccess = { onUnlocked() },
            onError = { msg -> error = msg }
        )
    }

    // The Unit key runs this once when the screen enters composition, so the prompt opens without
    // a tap and recompositions do not reopen it.
    LaunchedEffect(Unit) { tryAuth() }

    Box(modifier = Modifier.fillMaxSize().background(darkBackground), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Card(
                modifier = Modifier.size(64.dp),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = primaryYellow)
            ) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.Fingerprint, contentDescription = null, tint = textWhite, modifier = Modifier.size(36.dp))
                }
            }
            Spacer(modifier = Modifier.height(20.dp))
            Text("LernStrom ist gesperrt", color = textWhite, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(8.dp))
            Text("Entsperre die App mit deinem Fingerabdruck", color = textGray, fontSize = 14.sp)

            // The spacer sits inside the condition, so the extra 12dp gap exists only while a
            // message is shown.
            if (error.isNotEmpty()) {
                Spacer(modifier = Modifier.height(12.dp))
                Text(error, color = errorRed, fontSize = 13.sp)
            }

            Spacer(modifier = Modifier.height(32.dp))

            // Clearing the error first removes a stale message before the new prompt result
            // arrives.
            Button(
                onClick = { error = ""; tryAuth() },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primaryYellow)
            ) {
                Text("Entsperren", color = textWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Signing out happens before onLogout, so the Firebase user is already cleared when
            // the caller reacts.
            TextButton(onClick = {
                FirebaseAuth.getInstance().signOut()
                onLogout()
            }, modifier = Modifier.fillMaxWidth()) {
                Text("Abmelden", color = textGray, fontSize = 14.sp)
            }
        }
    }
}
