/*
 * Shows a welcome header and a scrollable list of professions, each in a clickable card. The list
 * starts empty and is filled by a repository callback that writes into Compose state, which
 * redraws the list. Tapping a card passes that profession's name to the caller.
 */
package com.example.lernappk.profession

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lernappk.ui.theme.accentBlue
import com.example.lernappk.ui.theme.cardColor
import com.example.lernappk.util.rememberIsAdmin

@Composable
fun ProfessionScreen(onProfessionSelected: (String) -> Unit) {
    // Kept in remember so the loaded list survives recomposition. Until the callback fires, the
    // list is empty and no cards are shown.
    val professions = remember { mutableStateOf<List<Profession>>(emptyList()) }
    val isAdmin = rememberIsAdmin()
    // Keyed on Unit, so the load starts when the screen first enters composition and is not
    // restarted when it recomposes.
    LaunchedEffect(Unit) {
        val repo = ProfessionRepository()
        // Assigning to the state's value is what makes the screen recompose with the new list.
        repo.loadProfessions { list ->
            professions.value = list
        }
    }

    // The background is applied before padding, so the gradient fills the whole screen while the
    // content sits 20 dp inside it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        MaterialTheme.colorScheme.background,
                        cardColor
                    )
                )
            )
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(20.dp))
        Text(
            text = "Willkommen ",
            style = MaterialTheme.typography.headlineLarge
        )
        Spacer(Modifier.height(10.dp))
        Text(
            text = "Wähle deinen Beruf",
            color = accentBlue,
            fontSize = 18.sp
        )
        Spacer(Modifier.height(30.dp))
        LazyColumn {
            // Only the name is handed to onProfessionSelected, so callers identify the chosen
            // profession by that string.
            items(professions.value) { profession ->
                Card(
                    onClick = { onProfessionSelected(profession.name) }
                ) {
                    Text(text = profession.name)
                }
            }
        }
    }
}
