package com.example.lernappk.primar

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.lernappk.ui.theme.errorRed
import com.example.lernappk.ui.theme.successGreen
import com.example.lernappk.ui.theme.teal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private fun prozent(richtig: Int, gesamt: Int) = if (gesamt > 0) richtig * 100 / gesamt else 0

@Composable
fun PrimarAuswertungScreen(nav: NavController) {
    val kind = PrimarKind.get(LocalContext.current)
    var stats by remember { mutableStateOf<List<StatRow>>(emptyList()) }
    var fehler by remember { mutableStateOf<List<WrongRow>>(emptyList()) }
    LaunchedEffect(kind?.first) {
        if (kind != null) PrimarRepository().loadAuswertung(kind.first) { s, f -> stats = s; fehler = f }
    }
    // Fächer schwächste zuerst, darin die Themen ebenso; Fehler neueste zuerst.
    val gruppen = remember(stats) {
        stats.groupBy { it.fach }.toList().sortedWith(PairPercentComparator())
            .map { (fach, rows) -> fach to rows.sortedWith(StatRowPercentComparator()) }
    }
    val fehlerSortiert = remember(fehler) { fehler.sortedWith(WrongRowTsDescComparator()) }
    val df = remember { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMAN) }
    val co = MaterialTheme.colorScheme
    val muted = co.onBackground.copy(alpha = 0.55f)

    PrimarSeite(nav, kind?.second ?: "", "Auswertung") {
        if (kind == null) {
            item { PrimarKachel("Kein Kind gewählt", "Wähle zuerst ein Kind aus", "kinder") { nav.navigate("primar_kinder") } }
            return@PrimarSeite
        }
        if (gruppen.isEmpty()) item { Text("Noch keine Ergebnisse.", color = muted) }
        items(gruppen) { (fach, rows) ->
            val p = prozent(rows.sumOf { it.richtig }, rows.sumOf { it.gesamt })
            Card(
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = co.surface),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(Modifier.padding(16.dp)) {
                    Row {
                        Text(PrimarData.fachByKey(fach)?.name ?: fach, color = co.onSurface, fontSize = 16.sp,
                            fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        Text("$p %", color = teal, fontWeight = FontWeight.Bold)
                    }
                    rows.forEach { r ->
                        val rp = prozent(r.richtig, r.gesamt)
                        Spacer(Modifier.height(10.dp))
                        Text("${r.themaName} · ${PrimarData.klasseLabel(r.klasse)}", color = co.onSurface, fontSize = 14.sp)
                        Text("${r.richtig} von ${r.gesamt} richtig · $rp % · ${r.runden} Runden", color = muted, fontSize = 12.sp)
                        LinearProgressIndicator(
                            progress = { rp / 100f }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                            color = if (rp >= 50) successGreen else errorRed,
                        )
                    }
                }
            }
        }
        if (fehlerSortiert.isNotEmpty()) item { PrimarLabel("FEHLER") }
        items(fehlerSortiert) { w ->
            Column(Modifier.fillMaxWidth()) {
                Text(w.frage, color = co.onBackground, fontSize = 14.sp)
                Text("Richtig: ${w.loesung}", color = successGreen, fontSize = 12.sp)
                Text("${PrimarData.fachByKey(w.fach)?.name ?: w.fach} · ${PrimarData.klasseLabel(w.klasse)} · ${df.format(Date(w.ts))}",
                    color = muted, fontSize = 11.sp)
            }
        }
    }
}
