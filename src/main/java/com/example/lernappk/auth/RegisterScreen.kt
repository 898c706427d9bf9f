package com.example.lernappk.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lernappk.social.FriendsRepository
import com.example.lernappk.ui.theme.Teal
import com.example.lernappk.ui.theme.auraBannerLayer
import com.example.lernappk.ui.theme.errorRed
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

@Composable
fun RegisterScreen(onRegisterSuccess: () -> Unit) {
    val co = MaterialTheme.colorScheme
    val muted = co.onBackground.copy(alpha = 0.55f)

    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    fun register() {
        val n = name.trim()
        val mail = email.trim()
        if (n.isEmpty() || mail.isEmpty() || password.isEmpty()) {
            error = "Bitte Name, E-Mail und Passwort eingeben."
            return
        }
        error = ""
        busy = true
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(mail, password)
            .addOnSuccessListener { result ->
                val uid = result.user?.uid ?: return@addOnSuccessListener
                // Startwerte des Profils; Münzen, XP und Level wachsen mit UserRepository.addXp.
                FirebaseFirestore.getInstance().collection("users").document(uid).set(
                    mapOf(
                        "name" to n,
                        "email" to mail,
                        "xp" to 0L,
                        "level" to 1L,
                        "coins" to 0L,
                        "lastActive" to System.currentTimeMillis()
                    )
                ).addOnSuccessListener {
                    busy = false
                    // Freundescode gleich anlegen, damit man sofort gefunden werden kann.
                    FriendsRepository().ensureCode { }
                    onRegisterSuccess()
                }.addOnFailureListener { e ->
                    busy = false
                    error = "Profil konnte nicht gespeichert werden: ${e.message}"
                }
            }
            .addOnFailureListener { e ->
                busy = false
                error = "Registrierung fehlgeschlagen: ${e.message}"
            }
    }

    Column(
        modifier = Modifier.fillMaxSize().then(auraBannerLayer(co.background))
            .verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(48.dp))
        Text("Konto erstellen", color = co.onBackground, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("Starte mit LernStrom", color = muted, fontSize = 14.sp)
        Spacer(Modifier.height(32.dp))

        OutlinedTextField(
            value = name,
            onValueChange = { name = it; error = "" },
            label = { Text("Name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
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

        if (error.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(error, color = errorRed, fontSize = 13.sp)
        }
        Spacer(Modifier.height(20.dp))

        Button(
            onClick = { register() },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Teal)
        ) {
            Text("Registrieren", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}
