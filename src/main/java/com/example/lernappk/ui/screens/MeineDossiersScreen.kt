/*
 * Shows the signed-in user's saved dossier entries, grouped by profession and apprenticeship year,
 * and opens the dossier screen for the chosen group. A one-time effect reads the user's "dossier"
 * collection from Firestore, counts entries per "bereich" key, and turns each key into a
 * DossierBereich with a readable label. Three remembered state holders connect the async load to
 * the layout: the spinner shows until "geladen" is set, an empty list shows a message, and
 * otherwise a lazy list of cards is built. Tapping a card writes the profession and year into
 * SelectedProfession and SelectedYear before navigating.
 */
package com.example.lernappk.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.lernappk.course.SelectedYear
import com.example.lernappk.profession.SelectedProfession
import com.example.lernappk.ui.Illu
import com.example.lernappk.ui.theme.auraBannerLayer
import com.example.lernappk.ui.theme.teal
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

@Composable
fun MeineDossiersScreen(navController: NavHostController) {
    val c = MaterialTheme.colorScheme
    val tealSoft = teal.copy(alpha = 0.12f)
    val textMuted = c.onBackground.copy(alpha = 0.55f)
    val border = c.onBackground.copy(alpha = 0.08f)

    // Written only from the Firestore success listener. A failed load leaves it empty, so the
    // empty-state branch also covers errors.
    val bereiche = remember { mutableStateOf<List<DossierBereich>>(emptyList()) }
    val geladen = remember { mutableStateOf(false) }
    val fehler = remember { mutableStateOf(false) }

    // Keyed on Unit, so the query runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        // With no signed-in user, the screen skips the query and goes straight to the "no dossiers
        // yet" message.
        if (uid == null) { geladen.value = true; return@LaunchedEffect }

        // Both listeners set "geladen" last, so the spinner stays up until the lists and the error
        // flag are filled. On failure, "fehler" decides which empty-state text appears.
        FirebaseFirestore.getInstance()
            .collection("users").document(uid)
            .collection("dossier")
            .get()
            .addOnSuccessListener { result ->
                val gruppen = mutableMapOf<String, Int>()

                // Documents without a string "bereich" are skipped and not counted anywhere.
                result.documents.forEach { doc ->
                    val bereich = doc.getString("bereich") ?: return@forEach
                    // bereich hat die Form "<Beruf>__<Lehrjahr>", Lehrjahr 0 steht für das QV
                    gruppen[bereich] = (gruppen[bereich] ?: 0) + 1
                }

                // Each distinct key becomes one row, sorted by profession (ignoring case) and then
                // by year. Example: "Koch__2" twice and "Koch__0" once give a QV row with count 1
                // first, then a "2. Lehrjahr" row with count 2.
                val liste = gruppen.mapNotNull { (key, count) ->
                    val profession = key.substringBeforeLast("__")
                    val suffix = key.substringAfterLast("__")
                    // A suffix that is not an integer drops the whole group.
                    val jahr = suffix.toIntOrNull() ?: return@mapNotNull null
                    // Groups are hidden when the profession part is blank or is exactly
                    // "ET-Aufgaben".
                    if (profession.isBlank() || profession == "ET-Aufgaben") return@mapNotNull null
                    val subLabel = if (jahr == 0) "Qualifikationsverfahren (QV)" else "$jahr. Lehrjahr"
                    DossierBereich(profession, jahr, subLabel, count)
                }.sortedWith(compareBy({ it.profession.lowercase() }, { it.year }))

                bereiche.value = liste
                geladen.value = true
            }
            .addOnFailureListener { fehler.value = true; geladen.value = true }
    }

    // Kept as a lambda so the same header is drawn in all three branches. In the list branch it is
    // the first lazy item and scrolls away with the cards.
    val cHeader: @Composable () -> Unit = {
        Column {
            Spacer(Modifier.height(28.dp))
            TextButton(onClick = { navController.popBackStack() }, contentPadding = PaddingValues(0.dp)) {
                Text("← Zurück", color = textMuted, fontSize = 13.sp)
            }
            Spacer(Modifier.height(8.dp))
            Text("Meine Dossiers", color = c.onBackground, fontSize = 26.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.5).sp)
            Spacer(Modifier.height(4.dp))
            Text("Alle deine Dossiers ansehen & bearbeiten", color = textMuted, fontSize = 14.sp)
            Spacer(Modifier.height(24.dp))
        }
    }

    Column(modifier = Modifier.fillMaxSize().then(auraBannerLayer(c.background))) {
        // The header is still shown while loading, so the back button works before the query
        // finishes.
        if (!geladen.value) {
            Column(Modifier.padding(horizontal = 20.dp)) { cHeader() }
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = teal)
            }
        } else if (bereiche.value.isEmpty()) {
            Column(Modifier.fillMaxSize()) {
                Column(Modifier.padding(horizontal = 20.dp)) { cHeader() }
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(Modifier.padding(40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Illu("notiz", 48, 12)
                        Spacer(Modifier.height(12.dp))
                        // The text is chosen by the error flag: the same empty list means a failed
                        // load or a user with no entries.
                        Text(if (fehler.value) "Dossiers konnten nicht geladen werden." else "Du hast noch keine Dossiers angelegt.", color = textMuted, fontSize = 15.sp)
                    }
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                item { cHeader() }

                // Index-based items read bereiche.value on each call, so the rows follow the
                // current list after it is replaced.
                items(bereiche.value.size) { i ->
                    val b = bereiche.value[i]
                    // The selection is stored in SelectedProfession and SelectedYear before
                    // navigate, because the "dossier" route itself carries no arguments.
                    Card(
                        onClick = {
                            SelectedProfession.profession = b.profession
                            SelectedYear.year = b.year
                            navController.navigate("dossier")
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(18.dp),
                        colors = CardDefaults.cardColors(containerColor = c.surface),
                        border = BorderStroke(1.dp, border)
                    ) {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.width(3.dp).height(42.dp).background(teal, RoundedCornerShape(2.dp)))
                            Spacer(Modifier.width(14.dp))
                            Column(Modifier.weight(1f)) {
                                Text(b.profession, color = c.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                Spacer(Modifier.height(3.dp))
                                // Shows the label from the year mapping together with the number
                                // of documents counted for that key.
                                Text("${b.sub} · ${b.count} Einträge", color = textMuted, fontSize = 12.sp)
                            }
                            Box(Modifier.size(30.dp), contentAlignment = Alignment.Center) {
                                Card(Modifier.fillMaxSize(), shape = RoundedCornerShape(50), colors = CardDefaults.cardColors(containerColor = tealSoft)) {
                                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                        Text("→", color = teal, fontSize = 14.sp)
                                    }
                                }
                            }
                        }
                    }
                }

                // Trailing spacer so the last card is not flush with the bottom edge when scrolled
                // to the end.
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }
}
