package com.example.lernappk.et

import android.webkit.WebView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.lernappk.ui.theme.auraBannerLayer
import com.example.lernappk.ui.theme.teal

/** Stiftfarben des Schmierblatts. */
private val PEN_COLORS = listOf(Color(0xFF1A1A1A), Color(0xFF2563EB), Color(0xFFDC2626), Color(0xFF0D9488))

/** Tasten des Taschenrechners, je vier pro Zeile. */
private val CALC_KEYS = listOf(
    "7", "8", "9", "/",
    "4", "5", "6", "*",
    "1", "2", "3", "-",
    "0", ".", "^", "+",
    "(", ")", "√", "C",
)

/**
 * Lösungsansicht einer ET-Aufgabe: Aufgabe mit Schaltbild und Gegebenem, Schmierblatt zum
 * Rechnen von Hand, Taschenrechner, Formelbuch, Lösung mit Rechenweg, neue Aufgabe zum selben
 * Thema und Drucken.
 */
@Composable
fun ETSolveView(topic: String, onBack: () -> Unit, task: ETTask, backLabel: String) {
    val cs = MaterialTheme.colorScheme
    val muted = cs.onBackground.copy(alpha = 0.55f)
    val context = LocalContext.current

    var t by remember(task) { mutableStateOf(task) }
    var showSolution by remember(t) { mutableStateOf(false) }
    var showCalc by remember { mutableStateOf(false) }
    var showFormeln by remember { mutableStateOf(false) }
    // Schmierblatt: one stroke list per task, so a new task starts on a clean sheet.
    val strokes = remember(t) { mutableStateListOf<DrawnPath>() }
    val active = remember { mutableStateOf<DrawnPath?>(null) }
    val penColor = remember { mutableStateOf(PEN_COLORS[0]) }
    val eraser = remember { mutableStateOf(false) }
    val pickColor = remember { PenColorPicked(penColor, eraser) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(auraBannerLayer(cs.background))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
    ) {
        Spacer(modifier = Modifier.height(28.dp))
        TextButton(onClick = onBack, contentPadding = PaddingValues(0.dp)) {
            Text(backLabel, color = muted, fontSize = 13.sp)
        }
        Spacer(modifier = Modifier.height(6.dp))

        // ── Aufgabe ──
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = cs.surface)
        ) {
            Column(modifier = Modifier.padding(14.dp)) {
                Text(t.thema, color = teal, fontSize = 11.sp, fontWeight = FontWeight.Black)
                Spacer(modifier = Modifier.height(4.dp))
                Text(t.frage, color = cs.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp)
                Spacer(modifier = Modifier.height(8.dp))
                AndroidView(
                    factory = { c -> WebView(c).apply { setBackgroundColor(0); settings.javaScriptEnabled = false } },
                    modifier = Modifier.fillMaxWidth().height(170.dp),
                    update = { wv -> wv.loadDataWithBaseURL(null, etCircuitHtml(t.circuit), "text/html", "utf-8", null) }
                )
                if (t.gegeben.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text("Gegeben: ${t.gegeben}", color = muted, fontSize = 13.sp)
                }
            }
        }

        // ── Werkzeuge ──
        Spacer(modifier = Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            for (c in PEN_COLORS) {
                val on = !eraser.value && penColor.value == c
                Box(
                    Modifier.size(if (on) 30.dp else 26.dp).clip(CircleShape).background(c)
                        .border(2.dp, if (on) teal else Color.Transparent, CircleShape)
                        .clickable { pickColor(c) }
                )
            }
            ToolChip("Radierer", eraser.value) { eraser.value = !eraser.value }
            ToolChip("Leeren", false) { strokes.clear() }
        }
        Spacer(modifier = Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ToolChip("🧮 Rechner", showCalc) { showCalc = true }
            ToolChip("📖 Formeln", showFormeln) { showFormeln = true }
            ToolChip("🖨 Drucken", false) { printPractice(context, t) }
        }

        // ── Schmierblatt ──
        Spacer(modifier = Modifier.height(8.dp))
        Box(
            Modifier
                .fillMaxWidth()
                .height(320.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White)
                // drawStroke loops for the whole gesture life, so it restarts when pen or eraser
                // change.
                .pointerInput(strokes, eraser.value, penColor.value) {
                    awaitPointerEventScope { drawStroke(eraser.value, penColor.value, strokes, active) }
                }
        ) {
            if (strokes.isEmpty()) {
                Text("… hier von Hand rechnen …", color = Color(0xFF9FB6C0), fontSize = 12.sp, modifier = Modifier.padding(10.dp))
            }
            Canvas(Modifier.fillMaxSize()) {
                for (p in strokes) {
                    val pts = p.pts
                    if (pts.size == 1) drawCircle(p.color, p.width / 2f, pts[0])
                    for (i in 1 until pts.size) drawLine(p.color, pts[i - 1], pts[i], p.width, cap = StrokeCap.Round)
                }
            }
        }

        // ── Lösung / Neue Aufgabe ──
        Spacer(modifier = Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Button(
                onClick = { showSolution = !showSolution },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = teal)
            ) { Text(if (showSolution) "Lösung verbergen" else "Lösung", color = Color.White, fontWeight = FontWeight.Bold) }
            OutlinedButton(onClick = { t = newTask(topic) }, modifier = Modifier.weight(1f)) {
                Text("Neue Aufgabe")
            }
        }
        if (showSolution) {
            Spacer(modifier = Modifier.height(10.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF0C2A26))
            ) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text("Lösung: ${t.loesung}", color = Color(0xFF7CFFB0), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(6.dp))
                    t.weg.forEach { Text(it, color = Color(0xFFEAF2F0), fontSize = 13.sp, lineHeight = 18.sp) }
                }
            }
        }
        Spacer(modifier = Modifier.height(28.dp))
    }

    if (showCalc) CalculatorDialog { showCalc = false }
    if (showFormeln) {
        AlertDialog(
            onDismissRequest = { showFormeln = false },
            title = { Text("Formelbuch", fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (t.formeln.isEmpty()) Text("Keine Formeln zu diesem Thema.")
                    t.formeln.forEach { Text(it, fontFamily = FontFamily.Monospace, fontSize = 14.sp) }
                }
            },
            confirmButton = { TextButton(onClick = { showFormeln = false }) { Text("Schliessen") } }
        )
    }
}

@Composable
private fun ToolChip(text: String, on: Boolean, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    Box(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (on) teal else cs.surface)
            .border(1.dp, cs.onBackground.copy(alpha = 0.14f), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 7.dp)
    ) { Text(text, color = if (on) Color.White else cs.onSurface, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold) }
}

@Composable
private fun CalculatorDialog(onClose: () -> Unit) {
    var expr by remember { mutableStateOf("") }
    var out by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Taschenrechner", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text(expr.ifEmpty { "0" }, fontFamily = FontFamily.Monospace, fontSize = 20.sp)
                Text(out, fontFamily = FontFamily.Monospace, fontSize = 16.sp, color = teal)
                Spacer(modifier = Modifier.height(8.dp))
                for (row in CALC_KEYS.chunked(4)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(vertical = 3.dp)) {
                        for (k in row) {
                            OutlinedButton(
                                onClick = {
                                    when (k) {
                                        "C" -> { expr = ""; out = "" }
                                        "√" -> expr += "sqrt("
                                        else -> expr += k
                                    }
                                },
                                modifier = Modifier.weight(1f),
                                contentPadding = PaddingValues(0.dp)
                            ) { Text(k, fontSize = 16.sp) }
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = {
                val v = runCatching { Parser(expr).parse() }.getOrNull()
                out = if (v == null || !v.isFinite()) "Fehler" else "= " + (if (v == Math.rint(v) && kotlin.math.abs(v) < 1e15) v.toLong().toString() else v.toString())
            }, colors = ButtonDefaults.buttonColors(containerColor = teal)) { Text("=", color = Color.White) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Schliessen") } }
    )
}
