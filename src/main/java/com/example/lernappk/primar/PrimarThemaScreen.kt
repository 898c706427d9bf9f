/*
 * Plays a topic as rounds of tasks, one card at a time, and records the results for the active
 * child. A topic either has a generator, which makes ten tasks per round at the class level, or is
 * a user topic whose stored task list is loaded once and replayed each round. Answering calls
 * antworten, which scores the answer and logs wrong ones. Weiter calls weiter, which advances and
 * writes the round statistics after the last task. neueRunde resets the round. index, ergebnis and
 * aufgaben decide which view shows: loading, empty, question or summary. AnalogUhr draws a clock
 * for tasks that carry a time.
 */
package com.example.lernappk.primar

import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.lernappk.et.NachhilfeFab
import com.example.lernappk.ui.theme.errorRed
import com.example.lernappk.ui.theme.successGreen
import com.example.lernappk.ui.theme.teal
import kotlin.math.cos
import kotlin.math.sin

/**
 * Number of tasks a generator is asked for per round; stored topics play their whole list instead.
 */
private const val AUFGABEN_PRO_RUNDE = 10

/** Die richtige Antwort: bei Multiple Choice antworten[richtig], sonst die Lösung. */
internal fun PrimarAufgabe.richtigeAntwort(): String = antworten.getOrNull(richtig) ?: loesung

/** Multiple Choice: die gewählte Option ist antworten[richtig]; Eingabe: getrimmt gleich der Lösung. */
internal fun PrimarAufgabe.pruefe(wahl: Int?, eingabe: String): Boolean =
    if (antworten.isNotEmpty()) wahl == richtig else eingabe.trim() == loesung.trim()

@Composable
fun PrimarThemaScreen(nav: NavController, k: Int, fach: String, thema: String) {
    val ctx = LocalContext.current
    val repo = remember { PrimarRepository() }
    // Read once when the screen enters composition. first is the child's id and second its name;
    // null means results are neither counted nor logged.
    val kind = remember { PrimarKind.get(ctx) }
    val generator = remember(thema) { PrimarData.getGenerator(thema) }
    var titel by remember { mutableStateOf(generator?.name ?: "") }
    var eigene by remember { mutableStateOf<List<PrimarAufgabe>?>(null) }
    var aufgaben by remember { mutableStateOf<List<PrimarAufgabe>?>(null) }
    var index by remember { mutableIntStateOf(0) }
    var punkte by remember { mutableIntStateOf(0) }
    var eingabe by remember { mutableStateOf("") }
    // null = noch nicht beantwortet, sonst ob die Antwort stimmte
    var ergebnis by remember { mutableStateOf<Boolean?>(null) }

    // Generator-Themen erzeugen auf dem Niveau der Klasse; eigene Themen spielen ihre Liste.
    fun neueRunde() {
        // A generator makes fresh tasks each round; a stored topic replays eigene in its stored
        // order.
        aufgaben = generator?.gen?.invoke(k, AUFGABEN_PRO_RUNDE) ?: eigene
        index = 0; punkte = 0; eingabe = ""; ergebnis = null
    }
    LaunchedEffect(thema) {
        // A missing stored topic gets a fallback title and an empty task list, so the screen shows
        // its no-tasks message.
        if (generator != null) neueRunde()
        else repo.loadThema(thema) { t -> titel = t?.first ?: "Thema nicht gefunden"; eigene = t?.third.orEmpty(); neueRunde() }
    }

    fun antworten(wahl: Int?) {
        // Ignores the call when no task exists at index, e.g. before loading finishes.
        val a = aufgaben?.getOrNull(index) ?: return
        val ok = a.pruefe(wahl, eingabe)
        ergebnis = ok
        // Only wrong answers are logged, together with the expected answer; right ones just raise
        // the score.
        if (ok) punkte++
        else if (kind != null) repo.saveFehler(kind.first, kind.second, k, fach, a.frage, a.richtigeAntwort())
    }

    fun weiter() {
        val liste = aufgaben ?: return
        index++; eingabe = ""; ergebnis = null
        // Weiter only appears once a task is answered, so index reaches liste.size exactly once
        // per round and each finished round is saved once. For example, 7 right out of 10 adds 7
        // and 10 to the topic's counters.
        if (index == liste.size && kind != null)
            repo.saveRunde(kind.first, kind.second, k, fach, thema, titel, punkte, liste.size)
    }

    val co = MaterialTheme.colorScheme
    Box(Modifier.fillMaxSize()) {
        PrimarSeite(nav, "${PrimarData.fachByKey(fach)?.name ?: fach} · ${PrimarData.klasseLabel(k)}", titel) {
            // Shown only when the generator has a non-empty hint.
            if (!generator?.hinweis.isNullOrEmpty()) item { Text(generator!!.hinweis, color = co.onBackground.copy(alpha = 0.55f), fontSize = 13.sp) }
            item { Text(kind?.let { "Kind: ${it.second}" } ?: "Kein Kind gewählt: Ergebnisse werden nicht gespeichert",
                color = co.onBackground.copy(alpha = 0.38f), fontSize = 12.sp) }
            val liste = aufgaben
            when {
                liste == null -> {}
                liste.isEmpty() -> item { Text("Dieses Thema hat noch keine Aufgaben.", color = co.onBackground) }
                // Past the last task the round summary shows, and Neue Runde starts over through
                // neueRunde.
                index >= liste.size -> item {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("$punkte von ${liste.size} richtig", color = co.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        Button(onClick = { neueRunde() }, colors = ButtonDefaults.buttonColors(containerColor = teal)) { Text("Neue Runde") }
                    }
                }
                else -> item {
                    val a = liste[index]
                    Card(
                        shape = RoundedCornerShape(18.dp),
                        colors = CardDefaults.cardColors(containerColor = co.surface),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text("Aufgabe ${index + 1} von ${liste.size}", color = teal, fontSize = 12.sp)
                            // Tasks with a non-negative clockHour show the clock above the
                            // question.
                            if (a.clockHour >= 0) AnalogUhr(a.clockHour, a.clockMinute, Modifier.size(160.dp).align(Alignment.CenterHorizontally))
                            Text(a.frage, color = co.onSurface, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            if (a.antworten.isNotEmpty()) {
                                // Options stay tappable until the task is answered; afterwards the
                                // correct option turns green, whichever one was picked.
                                a.antworten.forEachIndexed { i, option ->
                                    OutlinedButton(
                                        onClick = { antworten(i) }, enabled = ergebnis == null, modifier = Modifier.fillMaxWidth(),
                                    ) { Text(option, color = if (ergebnis != null && i == a.richtig) successGreen else co.onSurface) }
                                }
                            } else {
                                OutlinedTextField(
                                    value = eingabe, onValueChange = { eingabe = it }, singleLine = true, enabled = ergebnis == null,
                                    label = { Text("Antwort") }, modifier = Modifier.fillMaxWidth(),
                                )
                                // Once the task is answered, the check button disappears and the
                                // field is locked, so each task is answered once.
                                if (ergebnis == null) Button(onClick = { antworten(null) }, colors = ButtonDefaults.buttonColors(containerColor = teal)) { Text("Prüfen") }
                            }
                            ergebnis?.let { ok ->
                                Text(if (ok) "Richtig!" else "Leider falsch. Richtig ist: ${a.richtigeAntwort()}",
                                    color = if (ok) successGreen else errorRed, fontWeight = FontWeight.Bold)
                                Row {
                                    Button(onClick = { weiter() }, colors = ButtonDefaults.buttonColors(containerColor = teal)) {
                                        // On the last task the button reads Auswertung. Pressing
                                        // it makes index equal to the list size, which shows the
                                        // summary.
                                        Text(if (index + 1 < liste.size) "Weiter" else "Auswertung")
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Placed after the page inside the Box, so it is drawn above the list.
        NachhilfeFab(klasse = k, fach = fach)
    }
}

/** Zifferblatt mit Stunden- und Minutenzeiger. */
@Composable
private fun AnalogUhr(stunde: Int, minute: Int, modifier: Modifier = Modifier) {
    val rand = MaterialTheme.colorScheme.onSurface
    Canvas(modifier) {
        // The radius is half the shorter side. The rim is inset by 2 dp so that its 3 dp stroke
        // stays inside the canvas.
        val r = size.minDimension / 2
        drawCircle(rand, r - 2.dp.toPx(), center, style = Stroke(3.dp.toPx()))
        // Twelve hour ticks, 30 degrees apart, each running from 16 dp to 6 dp inside the rim.
        for (i in 0 until 12) {
            val w = Math.toRadians(i * 30.0)
            val aussen = Offset(center.x + sin(w).toFloat() * (r - 6.dp.toPx()), center.y - cos(w).toFloat() * (r - 6.dp.toPx()))
            val innen = Offset(center.x + sin(w).toFloat() * (r - 16.dp.toPx()), center.y - cos(w).toFloat() * (r - 16.dp.toPx()))
            drawLine(rand, innen, aussen, strokeWidth = 3.dp.toPx())
        }
        fun zeiger(grad: Double, laenge: Float, dicke: Float, farbe: androidx.compose.ui.graphics.Color) {
            val w = Math.toRadians(grad)
            // Angles run clockwise from twelve o'clock: x uses sin, and y subtracts cos because
            // screen y grows downward, so 90 degrees points right.
            drawLine(farbe, center, Offset(center.x + sin(w).toFloat() * laenge, center.y - cos(w).toFloat() * laenge),
                strokeWidth = dicke, cap = androidx.compose.ui.graphics.StrokeCap.Round)
        }
        // The hour hand moves on with the minutes. At 3:30 it sits at (3 + 0.5) × 30 = 105
        // degrees, and stunde 15 lands there too through % 12.
        zeiger((stunde % 12 + minute / 60.0) * 30, r * 0.5f, 6.dp.toPx(), rand)
        // Six degrees per minute, so 30 minutes point straight down at 180 degrees.
        zeiger(minute * 6.0, r * 0.8f, 4.dp.toPx(), teal)
        drawCircle(teal, 5.dp.toPx(), center)
    }
}
