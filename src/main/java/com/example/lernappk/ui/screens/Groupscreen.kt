/*
 * Shows one profession group: a header with a back button and the group name, then a list of the
 * professions that belong to that group. A Firestore read fills the berufe state, remember sorts
 * it into gesuchteBerufe, and the list is built from that sorted copy. While the sorted list is
 * empty a spinner stands in its place. For the group "Elektro" only, three free-content cards come
 * before the profession list, and each leads to its own navigation route.
 */
package com.example.lernappk.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.lernappk.ui.Illu
import com.example.lernappk.ui.theme.Teal
import com.example.lernappk.ui.theme.auraBannerLayer
import com.google.firebase.firestore.FirebaseFirestore

@Composable
fun GroupScreen(navController: NavController, gruppe: String) {
    val co = MaterialTheme.colorScheme
    val teal = Teal
    // Both text tones come from onBackground and differ only in alpha, so they follow the theme;
    // subtle at 0.38 is fainter than muted at 0.55 and is used for the section label.
    val muted = co.onBackground.copy(alpha = 0.55f)
    val subtle = co.onBackground.copy(alpha = 0.38f)

    // Starts empty, and the screen treats empty as still loading; only the Firestore success
    // listener below replaces this list.
    var berufe by remember { mutableStateOf<List<GroupProfession>>(emptyList()) }

    // Keyed on gruppe, so the read runs again if the screen is recomposed with another group name,
    // and it does not run again on ordinary recompositions.
    LaunchedEffect(gruppe) {
        val db = FirebaseFirestore.getInstance()
        // The whole professions collection is read and filtered on the device: a document stays
        // only if its gruppe field matches case-insensitively, and a missing gruppe counts as an
        // empty string.
        db.collection("professions").get().addOnSuccessListener { result ->
            berufe = result.mapNotNull { doc ->
                if ((doc.getString("gruppe") ?: "").equals(gruppe, ignoreCase = true))
                    // A document without a name is dropped through the labelled return, and a
                    // missing locked flag defaults to false, which makes that profession free.
                    GroupProfession(doc.getString("name") ?: return@mapNotNull null, doc.getBoolean("locked") ?: false)
                else null
            }
        }
    }

    // The substring checks run in order and the first hit wins, so a name containing both
    // "Elektroinstallateur" and "Montage" gets 0. Any name that matches none of the three gets 3.
    fun profPriority(name: String): Int = when {
        name.contains("Elektroinstallateur", ignoreCase = true) -> 0
        name.contains("Montage", ignoreCase = true) -> 1
        name.contains("Elektroplaner", ignoreCase = true) -> 2
        else -> 3
    }
    // Sortierung: freie Berufe zuerst, dann nach Priorität, dann alphabetisch
    val gesuchteBerufe = remember(berufe) {
        // Booleans sort false before true, so locked decides before priority does. For example, an
        // unlocked "Zeta" (priority 3) comes before a locked "Elektroinstallateur" (priority 0).
        // Names with the same lock state and priority sort by their lowercased names.
        berufe.sortedWith(compareBy<GroupProfession>(
            { it.locked },
            { profPriority(it.name) },
            { it.name.lowercase() }
        ))
    }

    // Header oben, darunter der Lazy-Inhalt.
    Column(modifier = Modifier.fillMaxSize().then(auraBannerLayer(co.background))) {
        // The header sits outside the LazyColumn, so it stays in place while the list scrolls.
        Column(modifier = Modifier.padding(horizontal = 20.dp)) {
            Spacer(modifier = Modifier.height(28.dp))

            // Zero content padding aligns the button text with the title below it.
            TextButton(onClick = { navController.popBackStack() }, contentPadding = PaddingValues(0.dp)) {
                Text("← Zurück", color = muted, fontSize = 13.sp)
            }
            Spacer(modifier = Modifier.height(8.dp))
            // Shows gruppe exactly as it was passed in, while both the Firestore filter and the
            // Elektro check compare it case-insensitively.
            Text(gruppe, color = co.onBackground, fontSize = 26.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.5).sp)
            Spacer(modifier = Modifier.height(20.dp))
        }

        // Loading-State: Spinner, solange Firestore-Daten kommen
        if (gesuchteBerufe.isEmpty()) {
            // A group whose filter returns no matches also ends up here, so its spinner keeps
            // showing.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = teal)
            }
        } else LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 20.dp)
        ) {
            // ━━━ Elektro-Bereich zuerst, klar als gratis markiert ━━━
            if (gruppe.equals("Elektro", ignoreCase = true)) {
                // A plain label with no click action; it marks the cards below it as free.
                item {
                    Text(
                        "✓ GRATIS · FÜR ALLE NUTZBAR",
                        color = teal, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 0.6.sp,
                        modifier = Modifier.padding(start = 2.dp, bottom = 8.dp)
                    )
                }
                // Opens the route "visualisierungen". Its teal border at half alpha sets it apart
                // from the Messungen card, which has the same layout.
                item {
                    Card(
                        onClick = { navController.navigate("visualisierungen") },
                        shape = RoundedCornerShape(18.dp),
                        colors = CardDefaults.cardColors(containerColor = co.surface),
                        border = BorderStroke(1.dp, teal.copy(alpha = 0.5f)),
                        modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Illu("visualisierungen", size = 40, radius = 10)
                            Spacer(modifier = Modifier.width(12.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text("Visualisierungen", color = co.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                Text("Spannungsdreieck, Trigonometrie, Kompensation … · gratis",
                                    color = muted, fontSize = 12.sp)
                            }
                            Text("→", color = teal, fontSize = 18.sp)
                        }
                    }
                }
                // Uses a fixed teal container colour in place of the theme surface, with white
                // title text, so it looks the same in light and dark themes.
                item {
                    Card(
                        onClick = { navController.navigate("et_modus") },
                        shape = RoundedCornerShape(18.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFF0C9488)),
                        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(18.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Illu("et", size = 40, radius = 10)
                            Spacer(modifier = Modifier.width(12.dp))
                            Column {
                                Text("Elektronikfachkraft", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
                                Text("ET-Sammelkarte · gratis zum Üben", color = Color(0xFF64748B), fontSize = 11.sp, fontWeight = FontWeight.Medium)
                            }
                            Spacer(modifier = Modifier.weight(1f))
                            // Unlike the other two cards, this one shows a price badge and no
                            // arrow, even though its subtitle calls it free for practice.
                            Text("PRO ab 4,99€", color = Teal, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.5.sp)
                        }
                    }
                }
                // Messungen, gleicher Stil wie Visualisierungen
                item {
                    // Opens the route "messungen". Its bottom padding of 20 dp is larger than the
                    // other cards' and separates the free section from the profession list.
                    Card(
                        onClick = { navController.navigate("messungen") },
                        shape = RoundedCornerShape(18.dp),
                        colors = CardDefaults.cardColors(containerColor = co.surface),
                        modifier = Modifier.fillMaxWidth().padding(bottom = 20.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text("Messungen", color = co.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                Text(
                                    "Messgeräte verdrahten & echte Messwerte ablesen · gratis",
                                    color = muted, fontSize = 12.sp
                                )
                            }
                            Text("→", color = teal, fontSize = 18.sp)
                        }
                    }
                }
            }

            // ━━━ Berufs-Liste ━━━
            item {
                // The label and its spacer share one item, so they scroll together as one block.
                Text(
                    "BERUF WÄHLEN", color = subtle, fontSize = 10.sp,
                    fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp
                )
                Spacer(modifier = Modifier.height(14.dp))
            }
            // Items are built by index from the sorted list, so their positions follow the locked,
            // priority and name order computed above.
            items(gesuchteBerufe.size) { i ->
                val prof = gesuchteBerufe[i]
                // Only the name, the locked flag and the navigation controller are passed on, so
                // what a tap does depends on ProfessionCard.
                ProfessionCard(prof.name, prof.locked, navController)
            }

            // Trailing space keeps the last card clear of the bottom edge of the screen.
            item { Spacer(modifier = Modifier.height(20.dp)) }
        }
    }
}
