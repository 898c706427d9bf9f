package com.example.lernappk.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lernappk.ui.theme.ErrorRed
import com.example.lernappk.ui.theme.SuccessGreen
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

// Name input with status line and the button that opens the AI profile picture picker.
// A status message starting with "✓" is shown as success, anything else as error.
@Composable
private fun ProfileNameColumn(
    c: ColorScheme,
    accent: Color,
    currentName: MutableState<String>,
    secondaryText: Color,
    statusMessage: MutableState<String>,
    isEditing: MutableState<Boolean>,
    showPicker: MutableState<Boolean>
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Each keystroke updates currentName only. displayName follows after a successful save.
        OutlinedTextField(value = currentName.value, onValueChange = { currentName.value = it }, label = { Text("Neuer Name", color = secondaryText) }, singleLine = true, colors = OutlinedTextFieldDefaults.colors(focusedTextColor = c.onSurface, unfocusedTextColor = c.onSurface, focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent, focusedBorderColor = accent, unfocusedBorderColor = c.onBackground.copy(alpha = 0.08f)))
        // Only the "✓" prefix marks success, so any other text, including a message without a
        // prefix, is shown in ErrorRed.
        if (statusMessage.value.isNotEmpty()) { Spacer(Modifier.height(8.dp)); Text(statusMessage.value, color = if (statusMessage.value.startsWith("✓")) SuccessGreen else ErrorRed, fontSize = 13.sp) }
        Spacer(Modifier.height(12.dp))
        // Edit mode is left and the status cleared before the picker opens, so an earlier save
        // message is not still showing once the picker closes.
        OutlinedButton(onClick = { isEditing.value = false; statusMessage.value = ""; showPicker.value = true }, modifier = Modifier.fillMaxWidth()) { Text("KI-Profilbild erstellen", color = accent, fontWeight = FontWeight.Bold) }
    }
}

// Writes the entered name to the signed-in user's Firestore document; does nothing without a user.
@Composable
private fun SaveNameButton(
    auth: FirebaseAuth,
    firestore: FirebaseFirestore,
    accent: Color,
    currentName: MutableState<String>,
    displayName: MutableState<String>,
    statusMessage: MutableState<String>
) {
    // The name shown elsewhere changes only in the success listener, so a failed write leaves
    // displayName at its old value. Both messages carry a "✓" or "✕" prefix because
    // ProfileNameColumn picks the status colour from that first character. Firestore's update
    // fails when the user's document does not exist yet, which lands in the failure branch.
    Button(onClick = { val uid = auth.currentUser?.uid ?: return@Button; firestore.collection("users").document(uid).update("name", currentName.value).addOnSuccessListener { displayName.value = currentName.value; statusMessage.value = "✓ Name gespeichert!" }.addOnFailureListener { statusMessage.value = "✕ Fehler beim Speichern" } }, colors = ButtonDefaults.buttonColors(containerColor = accent)) { Text("Speichern") }
}

@Composable
private fun CancelButton(
    isEditing: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    secondaryText: Color
) {
    // Clearing the status here keeps an old message from reappearing when editing starts again.
    TextButton(onClick = { isEditing.value = false; statusMessage.value = "" }) { Text("Abbrechen", color = secondaryText) }
}

private fun onUrlPicked(
    currentPhotoUrl: MutableState<String>,
    showPicker: MutableState<Boolean>,
    url: String
) {
    // The picked URL is stored before the picker closes.
    currentPhotoUrl.value = url; showPicker.value = false
}

private fun onDismissPicker(showPicker: MutableState<Boolean>) { showPicker.value = false }

private fun onHide(showLogoutDialog: MutableState<Boolean>) { showLogoutDialog.value = false }
