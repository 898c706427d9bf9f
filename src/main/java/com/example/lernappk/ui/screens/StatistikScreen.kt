/*
 * Shows how many answered questions per course were right, for one mode at a time: quiz, pruefung
 * or duell. StatistikScreen loads all answered questions through AnsweredQuestionRepository and
 * groups the current mode's answers into FachStatistik entries. It then draws one of three states:
 * loading, empty, or a list of course cards. ModeTabs writes the mode state, and that recomputes
 * the grouping without loading again. Tapping a card swaps the whole screen for FachDetailView,
 * which lists that course's questions and can delete them; its callback clears the selection and
 * loads again.
 */
package com.example.lernappk.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.lernappk.quiz.AnsweredQuestion
import com.example.lernappk.quiz.AnsweredQuestionRepository
import com.example.lernappk.ui.theme.auraBannerLayer
import com.example.lernappk.ui.theme.errorRed
import com.example.lernappk.ui.theme.teal

/**
 * Keeps four pieces of state: the raw answers, a loaded flag, the selected course and the mode.
 * Every recomposition reads these to pick between the detail view, the spinner, the empty text and
 * the list.
 */
@Composable
fun StatistikScreen(navController: NavHostController) {
    val auraBgEnd = MaterialTheme.colorScheme.background
    val onBg       = MaterialTheme.colorScheme.onBackground
    val surface    = MaterialTheme.colorScheme.surface
    val onSurface  = MaterialTheme.colorScheme.onSurface
    // Secondary text colour: onBackground at 55 % opacity, used for subtitles and the empty-state
    // message.
    val muted = onBg.copy(alpha = 0.55f)

    // Holds answers of every mode, so switching tabs only filters this list again and never calls
    // the repository.
    var answered by remember { mutableStateOf<List<AnsweredQuestion>>(emptyList()) }
    // Becomes true after the first callback and is never reset, so a later reload keeps the old
    // list on screen until new data arrives.
    var loaded by remember { mutableStateOf(false) }
    // When non-null, the whole screen shows FachDetailView for this entry. It is a copy taken at
    // tap time and is not rebuilt when answered changes.
    var fachDetail by remember { mutableStateOf<FachStatistik?>(null) }
    // The keys must match those in ModeTabs and the mode values stored on each AnsweredQuestion;
    // the first render shows "quiz".
    var mode by remember { mutableStateOf("quiz") }

    // Creates a fresh repository for each call and writes both state fields only inside the
    // callback, so the UI changes only when results come back.
    fun reload() {
        AnsweredQuestionRepository().loadAnswered { result ->
            answered = result
            loaded = true
        }
    }

    // The Unit key makes this run once each time the screen enters composition; afterwards, only a
    // deletion triggers reload.
    LaunchedEffect(Unit) {
        reload()
    }

    // Recomputed only when answered or mode changes. Blank courses are grouped under "" and shown
    // as "Ohne Fach", and courses with more answers come first. Integer percentages truncate: 2
    // right of 3 gives 200 / 3 = 66.
    val fachList = remember(answered, mode) {
        answered
            .filter { it.mode == mode }
            .groupBy { it.course }
            .map { (course, entries) ->
                val richtig = entries.count { it.wasCorrect }
                // sortedBy puts false before true, so wrong answers come first. The sort is
                // stable, so answers keep their stored order inside each group.
                FachStatistik(
                    fach    = course.ifBlank { "Ohne Fach" },
                    gesamt  = entries.size,
                    richtig = richtig,
                    prozent = if (entries.isNotEmpty()) richtig * 100 / entries.size else 0,
                    fragen  = entries.sortedBy { it.wasCorrect }   // falsche zuerst
                )
            }
            .sortedByDescending { it.gesamt }
    }

    // Copying the delegated state into a local val lets the null check smart-cast detail.
    val detail = fachDetail
    if (detail != null) {
        FachDetailView(
            stat      = detail,
            onBack    = { fachDetail = null },
            onDeleted = {
                fachDetail = null
                reload()
            }
        )
        // Returning here skips the list layout entirely while a course is open; the back and
        // delete callbacks both clear fachDetail to come back.
        return
    }

    // Shared header (back button, title, mode tabs) so the tabs stay usable in the loading and
    // empty states too.
    val header: @Composable () -> Unit = {
        Column {
            Spacer(modifier = Modifier.height(20.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(Icons.Default.ArrowBack, contentDescription = "Zurück", tint = onBg)
                }
                Spacer(modifier = Modifier.width(8.dp))
                Column {
                    Text("Auswertung", fontSize = 26.sp, color = onBg, fontWeight = FontWeight.Bold)
                    Text("Deine Leistung pro Fach", fontSize = 14.sp, color = muted)
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            ModeTabs(selected = mode, onSelect = { mode = it }, accent = teal)
            Spacer(modifier = Modifier.height(16.dp))
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(auraBannerLayer(auraBgEnd))
    ) {
        // Until the first load finishes, only the header and a spinner are shown; return@Column
        // leaves just the Column's content lambda.
        if (!loaded) {
            Column(modifier = Modifier.padding(horizontal = 20.dp)) {
                header()
            }
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = teal)
            }
            return@Column
        }

        // The else branch covers "quiz" and any other mode key.
        if (fachList.isEmpty()) {
            val text = when (mode) {
                "pruefung" -> "Noch keine Prüfung absolviert.\nStarte eine Prüfung!"
                "duell"    -> "Noch keine Duelle gespielt.\nFordere jemanden heraus!"
                else       -> "Noch keine Fragen beantwortet.\nStarte ein Quiz!"
            }
            Column(modifier = Modifier.fillMaxSize()) {
                Column(modifier = Modifier.padding(horizontal = 20.dp)) {
                    header()
                }
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(text, fontSize = 15.sp, color = muted,
                        modifier = Modifier.padding(40.dp))
                }
            }
            return@Column
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                header()
            }
            // Bar and percentage colour by threshold: 70 gives teal, 69 gives tabOrange, 40 is
            // still orange, and 39 gives errorRed.
            items(fachList) { eintrag ->
                val proz = eintrag.prozent
                val bar = when {
                    proz >= 70 -> teal
                    proz >= 40 -> tabOrange
                    else       -> errorRed
                }
                // Tapping anywhere on the card opens the detail view for that entry.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(surface)
                        .clickable { fachDetail = eintrag }
                        .padding(16.dp)
                ) {
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(eintrag.fach, fontSize = 16.sp, color = onSurface,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.weight(1f))
                            Text("$proz%", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = bar)
                            Spacer(modifier = Modifier.width(8.dp))
                            Icon(
                                Icons.Default.ChevronRight,
                                contentDescription = "Details",
                                tint = onSurface.copy(alpha = 0.4f),
                                modifier = Modifier.size(18.dp)
                            )
                        }
                        Spacer(modifier = Modifier.height(4.dp))
                        Text("${eintrag.richtig}/${eintrag.gesamt} richtig", fontSize = 12.sp,
                            color = onSurface.copy(alpha = 0.6f))
                        Spacer(modifier = Modifier.height(8.dp))
                        Box(modifier = Modifier.fillMaxWidth().height(5.dp)
                            .clip(RoundedCornerShape(3.dp)).background(bar.copy(alpha = 0.15f))) {
                            // The inner bar's width fraction is proz / 100f, so 60 % fills 0.6 of
                            // the track; 0 % leaves only the faint track visible.
                            Box(modifier = Modifier
                                .fillMaxWidth(proz / 100f).fillMaxHeight().background(bar))
                        }
                    }
                }
            }
            item {
                Spacer(modifier = Modifier.height(20.dp))
            }
        }
    }
}

/** Mittlere Stufe der Balkenfarbe (40–69 %). */
private val tabOrange = Color(0xFFF59E0B)

/**
 * Draws the three fixed mode tabs as equal-width cells. The cell whose key equals selected gets
 * the accent fill and bold white text. A tap reports only the key; the caller owns the state. If
 * selected matches no key, no tab is highlighted.
 */
@Composable
private fun ModeTabs(selected: String, onSelect: (String) -> Unit, accent: Color) {
    val onSurface = MaterialTheme.colorScheme.onSurface
    val surface   = MaterialTheme.colorScheme.surface
    val tabs = listOf("quiz" to "Quiz", "pruefung" to "Prüfung", "duell" to "Duell")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(surface)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = androidx.compose.ui.Alignment.Top
    ) {
        tabs.forEach { (key, label) ->
            val isSel = key == selected
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (isSel) accent else Color.Transparent)
                    .clickable { onSelect(key) }
                    .padding(vertical = 10.dp),
                contentAlignment = androidx.compose.ui.Alignment.Center
            ) {
                Text(
                    label,
                    fontSize = 14.sp,
                    fontWeight = if (isSel) FontWeight.Bold else FontWeight.Medium,
                    color = if (isSel) Color.White else onSurface.copy(alpha = 0.7f)
                )
            }
        }
    }
}

/**
 * Lists one course's questions and offers deletion of that course's results for its mode. The
 * header numbers come from stat as it was when the card was tapped. onDeleted defaults to a no-op,
 * so callers that cannot refresh may leave it out.
 */
@Composable
fun FachDetailView(
    stat: FachStatistik,
    onBack: () -> Unit,
    onDeleted: () -> Unit = {}
) {
    val auraBgEnd = MaterialTheme.colorScheme.background
    val onBg       = MaterialTheme.colorScheme.onBackground
    val surface    = MaterialTheme.colorScheme.surface
    val onSurface  = MaterialTheme.colorScheme.onSurface
    val muted = onBg.copy(alpha = 0.55f)

    // confirmDelete shows the dialog; deleting locks it while the repository call runs, so it
    // can't be closed or started twice.
    var confirmDelete by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }

    if (confirmDelete) {
        // Course and mode for deletion are read from the first question, since every entry in one
        // stat shares both. A blank course passes "" rather than the shown "Ohne Fach". An empty
        // fragen list falls back to "" and "quiz".
        AlertDialog(
            onDismissRequest = { if (!deleting) confirmDelete = false },
            title = { Text("Auswertung löschen?", color = onSurface, fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    "Die ganze Auswertung für „${stat.fach}\" (${stat.gesamt} Fragen) wird gelöscht. Das kann nicht rückgängig gemacht werden.",
                    color = muted
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        deleting = true
                        val course = stat.fragen.firstOrNull()?.course ?: ""
                        val modus = stat.fragen.firstOrNull()?.mode ?: "quiz"
                        AnsweredQuestionRepository().deleteFach(course, modus) {
                            // Both flags reset before onDeleted, which in StatistikScreen clears
                            // the selection and reloads; this composable then leaves composition.
                            deleting = false
                            confirmDelete = false
                            onDeleted()
                        }
                    },
                    enabled = !deleting,
                    colors = ButtonDefaults.buttonColors(containerColor = errorRed)
                ) {
                    // The label switches to "Lösche…" while the button is disabled.
                    Text(
                        if (deleting) "Lösche…" else "Löschen",
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { if (!deleting) confirmDelete = false }) {
                    Text("Abbrechen", color = muted)
                }
            },
            containerColor = surface
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(auraBannerLayer(auraBgEnd))
    ) {
        Column(modifier = Modifier.padding(horizontal = 20.dp)) {
            Spacer(modifier = Modifier.height(20.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.Default.ArrowBack, contentDescription = "Zurück", tint = onBg)
                }
                Spacer(modifier = Modifier.width(8.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(stat.fach, fontSize = 22.sp, color = onBg, fontWeight = FontWeight.Bold)
                    Text("${stat.richtig}/${stat.gesamt} richtig · ${stat.prozent}%",
                        fontSize = 13.sp, color = muted)
                }
                // Only opens the confirmation dialog; nothing is deleted without confirming.
                IconButton(onClick = { confirmDelete = true }) {
                    Icon(
                        Icons.Default.Delete,
                        contentDescription = "Auswertung löschen",
                        tint = errorRed
                    )
                }
            }
            Spacer(modifier = Modifier.height(20.dp))
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                Text("DEINE FRAGEN", fontSize = 11.sp, color = muted, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    "Grün = zuletzt richtig · Rot = zuletzt falsch",
                    fontSize = 12.sp,
                    color = muted
                )
                Spacer(modifier = Modifier.height(10.dp))
            }
            // Questions appear in the order built in StatistikScreen, with wrong answers first.
            items(stat.fragen) { frage ->
                val borderColor = if (frage.wasCorrect) teal else errorRed
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(surface)
                        .padding(14.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(frage.question, fontSize = 14.sp, color = onSurface)
                            Spacer(modifier = Modifier.height(6.dp))
                            // userAnswer may be null; the line is skipped when it is null or
                            // blank, and it takes the row's right/wrong colour.
                            if (!frage.userAnswer.isNullOrBlank()) {
                                Text(
                                    "Deine Antwort: ${frage.userAnswer}",
                                    fontSize = 12.sp,
                                    color = borderColor
                                )
                            }
                            // correctAnswer is an index into answers. getOrNull yields null for an
                            // index out of range, which hides the "Richtig" line instead of
                            // throwing. The line shows only for wrongly answered questions.
                            val richtig = frage.answers.getOrNull(frage.correctAnswer)
                            if (!richtig.isNullOrBlank() && !frage.wasCorrect) {
                                Text(
                                    "Richtig: $richtig",
                                    fontSize = 12.sp,
                                    color = onSurface.copy(alpha = 0.6f),
                                    maxLines = 2
                                )
                            }
                        }
                        // A right answer gets a teal check icon; a wrong one gets a solid red dot
                        // of the same 18 dp size, so the rows stay aligned.
                        if (frage.wasCorrect) {
                            Icon(
                                Icons.Default.CheckCircle,
                                contentDescription = "Richtig",
                                tint = teal,
                                modifier = Modifier.size(18.dp)
                            )
                        } else {
                            Box(
                                modifier = Modifier
                                    .size(18.dp)
                                    .clip(CircleShape)
                                    .background(errorRed)
                            )
                        }
                    }
                }
            }
            item {
                Spacer(modifier = Modifier.height(20.dp))
            }
        }
    }
}
