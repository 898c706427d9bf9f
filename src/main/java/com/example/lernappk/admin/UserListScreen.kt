/*
 * Shows an admin-only, alphabetically sorted list of user names fetched once from the Firestore
 * "users" collection. Three remembered state holders (names, loading, error) are written only by
 * the fetch callbacks. The layout reads them to show a spinner, an error line or a numbered list.
 */
package com.example.lernappk.admin

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.lernappk.util.adminGate
import com.google.firebase.firestore.FirebaseFirestore

/** Admin screen listing all user names from Firestore, sorted alphabetically. */
@Composable
fun UserListScreen(navController: NavHostController) {
    // Returns before any state or fetch is set up whenever adminGate yields false.
    if (!adminGate(navController)) return
    val scheme = MaterialTheme.colorScheme

    val names = remember { mutableStateOf<List<String>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }

    // The Unit key runs the fetch once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Missing or blank names become "(ohne Name)", and sorting ignores case, so "bob" lands
        // before "Carl".
        FirebaseFirestore.getInstance().collection("users")
            .get()
            .addOnSuccessListener { snap ->
                names.value = snap.documents
                    .map { it.getString("name").orEmpty().ifBlank { "(ohne Name)" } }
                    .sortedBy { it.lowercase() }
                // Clearing loading only after names is assigned means the list branch never
                // renders the stale empty list.
                loading.value = false
            }
            .addOnFailureListener {
                // A null message falls back to "Fehler", keeping error non-blank so the error
                // branch is chosen.
                error.value = it.message ?: "Fehler"
                loading.value = false
            }
    }

    Column(Modifier.fillMaxSize().padding(20.dp)) {
        Spacer(Modifier.height(16.dp))
        Text("Nutzer", color = scheme.onBackground, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        // This reads 0 while loading and after a failure, since names is only filled on success.
        val total = names.value.size
        Spacer(Modifier.height(6.dp))
        Text("Total: $total", color = scheme.primary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(14.dp))

        // The loading check comes first, so an error shows only once loading is false.
        when {
            loading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            error.value.isNotBlank() -> Text("Fehler: ${error.value}", color = scheme.error, fontSize = 13.sp)
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // i is zero-based, so the first row reads "1.".
                itemsIndexed(names.value) { i, name ->
                    Text(
                        "${i + 1}.  $name",
                        color = scheme.onSurface, fontSize = 15.sp,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 9.dp),
                    )
                    HorizontalDivider(color = scheme.onBackground.copy(alpha = 0.08f))
                }
            }
        }
    }
}
