package com.example.lernappk.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lernappk.ui.theme.Teal
import com.example.lernappk.ui.theme.auraBannerLayer
import com.example.lernappk.ui.theme.errorRed
import com.google.firebase.auth.FirebaseAuth

@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    onNavigateToAdmin: () -> Unit,
    onNavigateToRegister: () -> Unit
) {
    val context = LocalContext.current
    val co = MaterialTheme.colorScheme
    val muted = co.onBackground.copy(alpha = 0.55f)

    // Gemerkte Anmeldedaten (CredentialStore) füllen die Felder vor.
    val saved = remember { CredentialStore.get(context) }
    var email by remember { mutableStateOf(saved?.first ?: "") }
    var password by remember { mutableStateOf(saved?.second ?: "") }
    var rememberMe by remember { mutableStateOf(saved != null) }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    fun login() {
        val mail = email.trim()
        if (mail.isEmpty() || password.isEmpty()) {
            error = "Bitte E-Mail und Passwort eingeben."
            return
        }
        error = ""
        busy = true
        FirebaseAuth.getInstance().signInWithEmailAndPassword(mail, password)
            .addOnSuccessListener {
                busy = false
                if (rememberMe) CredentialStore.save(context, mail, password) else CredentialStore.clear(context)
                onLoginSuccess()
            }
            .addOnFailureListener {
                busy = false
                error = "E-Mail oder Passwort ist falsch."
            }
    }

    Column(
        modifier = Modifier.fillMaxSize().then(auraBannerLayer(co.background))
            .verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(48.dp))
        Text("LernStrom", color = co.onBackground, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("Melde dich an, um weiterzulernen", color = muted, fontSize = 14.sp)
        Spacer(Modifier.height(32.dp))

        OutlinedTextField(
            value = email,
            onValueChange = { email = it; error = "" },
            label = { Text("E-Mail") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it; error = "" },
            label = { Text("Passwort") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth()
        )
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = rememberMe,
                onCheckedChange = { rememberMe = it },
                colors = CheckboxDefaults.colors(checkedColor = Teal)
            )
            Text("Anmeldedaten merken", color = muted, fontSize = 13.sp)
        }

        if (error.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(error, color = errorRed, fontSize = 13.sp)
        }
        Spacer(Modifier.height(16.dp))

        Button(
            onClick = { login() },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Teal)
        ) {
            Text("Anmelden", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))
        TextButton(onClick = onNavigateToRegister) {
            Text("Noch kein Konto? Registrieren", color = Teal, fontSize = 14.sp)
        }
        TextButton(onClick = onNavigateToAdmin) {
            Text("Admin-Bereich", color = muted, fontSize = 12.sp)
        }
    }
}
