/*
 * Renders an admin-only list of reported quiz questions and lets the admin fix, discard or remove
 * each one. The screen keeps four pieces of state: the report list, a loading flag, the report
 * chosen for deletion and a saving flag. reload fills the list from ReportRepository, and the
 * items receive the same MutableState objects so their actions can change the list and trigger
 * reloads. The confirmation dialog is shown whenever `selected` holds a report. Confirming it
 * calls deleteQuestionAndReports, and the callback clears the flags and then reloads.
 */
package com.example.lernappk.ui.screens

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.lernappk.quiz.ReportRepository
import com.example.lernappk.quiz.ReportRepository.ReportedQuestion
import com.example.lernappk.ui.theme.auraBannerLayer
import com.example.lernappk.ui.theme.teal
import com.example.lernappk.util.adminGate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Admin-Ansicht gemeldeter Fragen: Liste der Meldungen mit Korrigieren, Verwerfen
 * und Entfernen; das Entfernen löscht die Frage nach Bestätigung dauerhaft.
 */
@Composable
fun ReportsScreen(navController: NavHostController) {
    // When adminGate returns false, the composable returns before any state or effect is created,
    // so nothing is drawn.
    if (!adminGate(navController)) return
    val c = MaterialTheme.colorScheme
    val textDim = c.onBackground.copy(alpha = 0.55f)
    // This fixed colour is handed to ReportItemContent in two separate argument slots.
    val accent = Color(0xFFFFB400)

    // remember keeps one repository and one formatter across recompositions; the pattern prints
    // dates as day.month.year with leading zeros.
    val repository = remember { ReportRepository() }
    val df = remember { SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN) }

    // loading starts as true, so the very first frame already shows the spinner instead of the
    // empty-list message.
    val reports = remember { mutableStateOf<List<ReportedQuestion>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val selected = remember { mutableStateOf<ReportedQuestion?>(null) }
    val saving = remember { mutableStateOf(false) }

    // The Unit key runs this effect only once when the screen enters composition; every later
    // reload is started by the item actions or the delete callback.
    LaunchedEffect(Unit) { reload(repository, loading, reports) }

    // Löschbestätigung
    selected.value?.let { r ->
        AlertDialog(
            onDismissRequest = { if (!saving.value) selected.value = null },
            confirmButton = {
                Button(
                    onClick = {
                        saving.value = true
                        repository.deleteQuestionAndReports(r.questionId, r.docId) {
                            // While saving is true, the dialog ignores dismiss requests and cancel
                            // clicks and its confirm button is disabled. The flags are reset
                            // before the reload, which then switches the screen to the spinner
                            // until the new list arrives.
                            saving.value = false
                            selected.value = null
                            reload(repository, loading, reports)
                        }
                    },
                    enabled = !saving.value,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFC0392B) // rot — destruktive, irreversible Aktion
                    )
                ) { Text(if (saving.value) "Löschen…" else "Löschen", color = Color.White) }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = { if (!saving.value) selected.value = null }
                ) { Text("Abbrechen", color = textDim) }
            },
            title = {
                Text("Frage ", fontWeight = FontWeight.Bold)
            },
            text = {
                Text(
                    "Diese Frage wird dauerhaft gelöscht — das kann nicht rückgängig gemacht werden.",
                    color = c.onSurface.copy(alpha = 0.75f)
                )
            }
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(auraBannerLayer(c.background))
    ) {
        // One header lambda is shared by all three states below, so the back button, title and
        // count always appear. During a reload the count still shows the previous list's size (0
        // on the first load), because reports is only replaced in the reload callback.
        val header: @Composable () -> Unit = {
            Column {
                Spacer(Modifier.height(28.dp))
                TextButton(
                    onClick = { navController.popBackStack() },
                    contentPadding = PaddingValues(0.dp)
                ) { Text("← Zurück", color = textDim, fontSize = 13.sp) }
                Spacer(Modifier.height(8.dp))
                Text("Gemeldete Fragen", color = c.onBackground, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Text(
                    "${reports.value.size} Meldung(en) — prüfen, korrigieren oder verwerfen",
                    color = textDim, fontSize = 13.sp
                )
                Spacer(Modifier.height(16.dp))
            }
        }

        when {
            // loading is checked first, so a reload hides even a non-empty list behind the
            // spinner; only a finished load can reach the empty or list branches.
            loading.value -> Column(Modifier.fillMaxSize()) {
                // The 20 dp horizontal padding matches the LazyColumn's contentPadding, so the
                // header sits at the same inset in every state.
                Column(Modifier.padding(horizontal = 20.dp)) { header() }
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = teal)
                }
            }
            reports.value.isEmpty() -> Column(Modifier.fillMaxSize()) {
                Column(Modifier.padding(horizontal = 20.dp)) { header() }
                Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text("Keine gemeldeten Fragen ", color = textDim)
                }
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // As the first lazy item, the header scrolls away with the list instead of staying
                // pinned.
                item { header() }
                // The item count and the list passed to ReportItemContent are both read from
                // reports.value during the same composition, so they describe the same snapshot.
                items(
                    reports.value.size,
                    itemContent = ReportItemContent(
                        reports.value, c, df, textDim, accent, navController, repository, accent,
                        loading, reports, selected, saving
                    )
                )
            }
        }
    }
}

/** Sets loading first so the spinner replaces the list until the repository delivers the new list. */
internal fun reload(
    repo: ReportRepository,
    loading: MutableState<Boolean>,
    reports: MutableState<List<ReportedQuestion>>
) {
    // The list is assigned before loading is cleared, so when the spinner disappears the new list
    // is already in place and the empty message does not flash. An empty result leads to the
    // "Keine gemeldeten Fragen" branch.
    loading.value = true
    repo.loadReports { list ->
        reports.value = list
        loading.value = false
    }
}

/** One report: the question, its course and right answer, who reported it when, and the three actions. */
@Composable
internal fun ReportDetail(
    q: ReportedQuestion,
    dateFmt: SimpleDateFormat,
    textDim: Color,
    cs: ColorScheme,
    amber: Color,
    navController: NavHostController,
    repo: ReportRepository,
    accent: Color,
    loading: MutableState<Boolean>,
    reports: MutableState<List<ReportedQuestion>>,
    confirmDelete: MutableState<ReportedQuestion?>,
    busy: MutableState<Boolean>
) {
    Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
        Text(q.question, color = cs.onSurface, fontSize = 14.sp)
        // The line reads course, year with ". LJ", then the answer at index correctAnswer. With
        // answers [A, B] and correctAnswer 1 it shows B; with correctAnswer 5 it shows the
        // fallback label.
        Spacer(Modifier.height(8.dp))
        // An index outside the answers falls back to a fixed label.
        Text(
            "${q.course}  ·  ${q.year}. LJ  ·  ${q.answers.getOrNull(q.correctAnswer) ?: "richtige Lsg."}",
            color = teal, fontSize = 12.sp
        )
        // q.timestamp is turned into a Date as epoch milliseconds and printed with the formatter
        // remembered by the screen.
        Spacer(Modifier.height(4.dp))
        // Reports from the flashcards carry no reason; the reporter is shown instead.
        Text(
            "${q.reason.ifBlank { q.reporterName }}  ·  gemeldet ${dateFmt.format(Date(q.timestamp))}",
            color = textDim, fontSize = 11.sp
        )
        // The suggestion is shown only when it is not blank.
        if (q.vorschlag.isNotBlank()) Text("\"${q.vorschlag}\"", color = amber, fontSize = 12.sp)
        // Each action lambda is remembered with the report as key. The same objects survive
        // recompositions and are rebuilt only when this slot shows a different report. busy is
        // read as a plain Boolean, so all three buttons switch enabled state together.
        Spacer(Modifier.height(12.dp))
        // Correcting opens the question in its course; discarding removes only this report and
        // reloads; removing first asks for confirmation, then deletes the question as well.
        FlowRowButtons(
            onEdit = remember(q) { EditReportedQuestionAction(q, navController) },
            onDiscard = remember(q) { DeleteReportAction(repo, q, loading, reports) },
            onDelete = remember(q) { RequestDeleteConfirmationAction(q, confirmDelete) },
            busy = busy.value,
            accent = accent, textDim = textDim
        )
    }
}

/**
 * Lays the three actions out in a single Row with 8 dp gaps and top alignment. Each button only
 * forwards its click to the given lambda, and all are disabled while busy is true.
 */
@Composable
private fun FlowRowButtons(
    onEdit: () -> Unit,
    onDiscard: () -> Unit,
    onDelete: () -> Unit,
    accent: Color,
    textDim: Color,
    busy: Boolean
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The filled button in the accent colour gives correcting the strongest emphasis of the
        // three.
        Button(
            onClick = onEdit,
            enabled = !busy,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = accent
            )
        ) { Text("  Korrigieren", fontSize = 12.sp) }

        OutlinedButton(
            onClick = onDiscard,
            enabled = !busy,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
        ) { Text("Verwerfen", color = textDim, fontSize = 12.sp) }

        // Removal uses red text on an outlined button here. The filled red container is kept for
        // the confirming button in the screen's dialog.
        OutlinedButton(
            onClick = onDelete,
            enabled = !busy,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
        ) { Text("  Enfernen", color = Color(0xFFE5757B), fontSize = 12.sp) }
    }
}
