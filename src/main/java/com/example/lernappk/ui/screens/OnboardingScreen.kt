/*
 * Walks a new user through a fixed list of intro pages one at a time, with the current position
 * held in index. "Weiter" advances index. On the last page the same button reads "Los geht's" and
 * calls onDone instead. "Überspringen" calls onDone from any earlier page. The screen only reports
 * that it has finished, and index is kept with remember, not rememberSaveable, so it is lost when
 * the activity is recreated.
 */
package com.example.lernappk.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lernappk.ui.theme.Teal
import com.example.lernappk.ui.theme.auraBannerLayer

/**
 * List order is display order. The list must hold at least one page, because index starts at 0 and
 * indexes it directly.
 */
private val onboardingPages = listOf(
    OnboardingPage("⚡", "Willkommen bei LernStrom", "Lernen für viele Berufe – Lehrjahr für Lehrjahr bis zum Qualifikationsverfahren."),
    OnboardingPage("🧠", "Quiz, Karteikarten & Prüfung", "Übe mit Quizfragen und Karteikarten und teste dich im Prüfungsmodus mit Note."),
    OnboardingPage("🏆", "XP, Ränge & Duelle", "Sammle XP, steig im Rang auf und fordere deine Freunde zum Duell heraus."),
    OnboardingPage("📒", "Dein Dossier", "Notizen, Fotos und Lerndokus – alles, was du lernst, an einem Ort.")
)

@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    val co = MaterialTheme.colorScheme
    val muted = co.onBackground.copy(alpha = 0.55f)
    var index by remember { mutableStateOf(0) }
    val page = onboardingPages[index]
    // last decides the button's label and action and whether skip is offered.
    val last = index == onboardingPages.lastIndex

    Column(
        modifier = Modifier.fillMaxSize().then(auraBannerLayer(co.background)).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Überspringen beendet das Onboarding sofort; auf der letzten Seite bleibt nur der Start-Knopf.
        Row(modifier = Modifier.fillMaxWidth().height(48.dp), horizontalArrangement = Arrangement.End) {
            // The row keeps its fixed 48 dp height, so the page content doesn't jump when this
            // button disappears on the last page.
            if (!last) TextButton(onClick = onDone) { Text("Überspringen", color = muted, fontSize = 13.sp) }
        }
        // weight(1f) takes the height left over, which centers the page content between the top
        // row and the dots.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(page.emoji, fontSize = 72.sp)
            Spacer(Modifier.height(24.dp))
            Text(page.title, color = co.onBackground, fontSize = 26.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(12.dp))
            Text(page.description, color = muted, fontSize = 15.sp, textAlign = TextAlign.Center)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One dot per page: the current one is 10 dp and teal, the others 8 dp in faded muted.
            onboardingPages.indices.forEach { i ->
                Box(
                    Modifier.size(if (i == index) 10.dp else 8.dp)
                        .background(if (i == index) Teal else muted.copy(alpha = 0.3f), CircleShape)
                )
            }
        }
        Spacer(Modifier.height(24.dp))
        // index only grows when not on the last page, so it never passes lastIndex. With 4 pages,
        // taps go 0→1→2→3, and the fourth tap calls onDone.
        Button(
            onClick = { if (last) onDone() else index++ },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Teal)
        ) {
            Text(if (last) "Los geht's" else "Weiter", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}
