/*
 * Lets the user build topics for one class and subject and saves them through
 * PrimarRepository.saveThema. Tasks can be edited card by card, or imported from pasted lines or
 * from generated questions. The editor works on EditAufgabe values, which keep four fixed answer
 * slots and a radio index. toEdit fills these slots from a stored PrimarAufgabe, and toAufgabe
 * turns them back, dropping empty answers. Both screens hold their input in remembered Compose
 * state, replace whole lists on each change so the UI recomposes, and pop back once the save
 * succeeds.
 */
package com.example.lernappk.primar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.lernappk.ai.service.GeminiService
import com.example.lernappk.ai.service.QuestionGenerator
import com.example.lernappk.ui.theme.errorRed
import com.example.lernappk.ui.theme.teal

/** Ausgefüllte Antworten A–D machen Multiple Choice (mind. zwei), sonst zählt die Lösung. */
internal fun EditAufgabe.toAufgabe(): PrimarAufgabe {
    val alle = listOf(a0, a1, a2, a3).map { it.trim() }
    val gefuellt = alle.filter { it.isNotEmpty() }
    // With fewer than two filled answers the card becomes a typed-answer task, and a single lone
    // answer is dropped.
    if (gefuellt.size < 2) return PrimarAufgabe(frage.trim(), loesung.trim())
    // richtig points into the four slots but must point into the filled list, so it is remapped by
    // text. Slots "3", "", "5", "" with richtig 2 give antworten ["3", "5"] and richtig 1. A radio
    // on an empty slot gives indexOf -1, which becomes 0.
    return PrimarAufgabe(frage.trim(), loesung.trim(), gefuellt, gefuellt.indexOf(alle[richtig]).coerceAtLeast(0))
}

/**
 * Only the first four options fit the editor's slots; richtig is clamped into 0..3 to match them.
 */
internal fun PrimarAufgabe.toEdit(): EditAufgabe = EditAufgabe(
    frage, loesung, antworten.getOrElse(0) { "" }, antworten.getOrElse(1) { "" },
    antworten.getOrElse(2) { "" }, antworten.getOrElse(3) { "" }, richtig.coerceIn(0, 3),
)

@Composable
fun PrimarThemaEditorScreen(nav: NavController, k: Int, fach: String, id: String?) {
    var titel by remember { mutableStateOf("") }
    var sub by remember { mutableStateOf("") }
    var aufgaben by remember { mutableStateOf(listOf(EditAufgabe())) }
    LaunchedEffect(id) {
        // Loads the stored topic once per id. A topic with no tasks still shows one blank card, so
        // there is something to edit.
        if (id != null) PrimarRepository().loadThema(id) { t ->
            if (t != null) { titel = t.first; sub = t.second; aufgaben = t.third.map { it.toEdit() }.ifEmpty { listOf(EditAufgabe()) } }
        }
    }
    val co = MaterialTheme.colorScheme
    // Only cards with a question are saved; cards without a question are dropped without notice.
    val gueltig = aufgaben.filter { it.frage.isNotBlank() }.map { it.toAufgabe() }
    // True when a multiple-choice card's radio sits on an empty answer slot. Saving is disabled in
    // that case, so the editor itself never relies on toAufgabe's fallback to option 0.
    val unklar = aufgaben.any { a ->
        val alle = listOf(a.a0, a.a1, a.a2, a.a3)
        a.frage.isNotBlank() && alle.count { it.isNotBlank() } >= 2 && alle[a.richtig].isBlank()
    }

    PrimarSeite(nav, "${PrimarData.fachByKey(fach)?.name ?: fach} · ${PrimarData.klasseLabel(k)}",
        if (id == null) "Neues Thema" else "Thema bearbeiten") {
        item { OutlinedTextField(titel, { titel = it }, label = { Text("Titel") }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
        item { OutlinedTextField(sub, { sub = it }, label = { Text("Untertitel") }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
        item { PrimarLabel("AUFGABEN") }
        // aendern copies the list and replaces card i, because a new list is what changes the
        // state and recomposes the cards.
        itemsIndexed(aufgaben) { i, a ->
            fun aendern(neu: EditAufgabe) { aufgaben = aufgaben.toMutableList().also { it[i] = neu } }
            Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = co.surface)) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(a.frage, { aendern(a.copy(frage = it)) }, label = { Text("Frage ${i + 1}") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(a.loesung, { aendern(a.copy(loesung = it)) }, label = { Text("Lösung (ohne Antworten)") },
                        singleLine = true, modifier = Modifier.fillMaxWidth())
                    listOf(a.a0, a.a1, a.a2, a.a3).forEachIndexed { j, text ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = a.richtig == j, onClick = { aendern(a.copy(richtig = j)) })
                            OutlinedTextField(text, { v ->
                                aendern(when (j) { 0 -> a.copy(a0 = v); 1 -> a.copy(a1 = v); 2 -> a.copy(a2 = v); else -> a.copy(a3 = v) })
                            }, label = { Text("Antwort ${"ABCD"[j]}") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        }
                    }
                    // Removing the last card leaves an empty list; Save then stays disabled until
                    // a card with a question is added.
                    TextButton(onClick = { aufgaben = aufgaben.filterIndexed { n, _ -> n != i } }) { Text("Entfernen", color = errorRed) }
                }
            }
        }
        item { OutlinedButton(onClick = { aufgaben = aufgaben + EditAufgabe() }) { Text("+ Aufgabe", color = teal) } }
        item {
            // Saving needs a title, at least one card with a question and no unclear radio; onDone
            // pops back only after Firestore confirms the write.
            Button(
                enabled = titel.isNotBlank() && gueltig.isNotEmpty() && !unklar,
                onClick = { PrimarRepository().saveThema(id, k, fach, titel.trim(), sub.trim(), gueltig) { nav.popBackStack() } },
                colors = ButtonDefaults.buttonColors(containerColor = teal),
            ) { Text("Speichern") }
        }
    }
}

/** Eingefügte Zeilen "Frage = Lösung"; das letzte "=" trennt, damit "3 + 4 = 7" geht. */
internal fun parseEingefuegt(text: String): List<PrimarAufgabe> = text.lines().mapNotNull { z ->
    val i = z.lastIndexOf('=')
    // i is -1 when the line has no "=" and 0 when the line starts with one; both cases are
    // skipped. "a = b = c" gives frage "a = b" and loesung "c".
    if (i <= 0) null
    else PrimarAufgabe(z.substring(0, i).trim(), z.substring(i + 1).trim()).takeIf { it.frage.isNotEmpty() && it.loesung.isNotEmpty() }
}

@Composable
fun PrimarImportScreen(nav: NavController, k: Int, fach: String) {
    var titel by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    var aufgaben by remember { mutableStateOf<List<PrimarAufgabe>>(emptyList()) }
    var meldung by remember { mutableStateOf("") }
    var laeuft by remember { mutableStateOf(false) }
    val co = MaterialTheme.colorScheme

    PrimarSeite(nav, "${PrimarData.fachByKey(fach)?.name ?: fach} · ${PrimarData.klasseLabel(k)}", "Thema importieren") {
        item { OutlinedTextField(titel, { titel = it }, label = { Text("Titel") }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
        item {
            OutlinedTextField(text, { text = it }, label = { Text("Fragen (Frage = Lösung) oder Lerntext") },
                modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp))
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Replaces any earlier task list with what the pasted text parses to, and explains
                // an empty result.
                OutlinedButton(onClick = {
                    aufgaben = parseEingefuegt(text)
                    meldung = if (aufgaben.isEmpty()) "Keine Zeile der Form „Frage = Lösung“ gefunden." else ""
                }) { Text("Fragen übernehmen", color = teal) }
                // laeuft disables this button until the reply arrives, so the button starts only
                // one request at a time.
                OutlinedButton(enabled = !laeuft && text.isNotBlank(), onClick = {
                    laeuft = true; meldung = "Fragen werden erzeugt …"
                    GeminiService().generateQuestions(text) { antwort ->
                        laeuft = false
                        // Only questions with options are kept. correctAnswer is clamped into the
                        // option range, so 5 with three options becomes 2.
                        aufgaben = QuestionGenerator().parseQuestions(antwort).filter { it.answers.isNotEmpty() }.map { q ->
                            PrimarAufgabe(q.question, antworten = q.answers, richtig = q.correctAnswer.coerceIn(0, q.answers.size - 1))
                        }
                        // When nothing usable came back, a reply starting with "Fehler:" is shown
                        // as it is; otherwise a generic message appears.
                        meldung = if (aufgaben.isEmpty()) antwort.takeIf { it.startsWith("Fehler:") } ?: "Keine Fragen erzeugt." else ""
                    }
                }) { Text("Mit KI erzeugen", color = teal) }
            }
        }
        // The progress text uses the normal colour while laeuft is set; any later message is shown
        // in red.
        if (meldung.isNotEmpty()) item { Text(meldung, color = if (laeuft) co.onBackground else errorRed, fontSize = 13.sp) }
        if (aufgaben.isNotEmpty()) item { PrimarLabel("${aufgaben.size} AUFGABEN") }
        itemsIndexed(aufgaben) { i, a ->
            Text("${i + 1}. ${a.frage} → ${a.richtigeAntwort()}", color = co.onBackground, fontSize = 13.sp)
        }
        item {
            // Imports always create a new topic (id null) with an empty subtitle.
            Button(
                enabled = titel.isNotBlank() && aufgaben.isNotEmpty(),
                onClick = { PrimarRepository().saveThema(null, k, fach, titel.trim(), "", aufgaben) { nav.popBackStack() } },
                colors = ButtonDefaults.buttonColors(containerColor = teal),
            ) { Text("Speichern") }
        }
    }
}
