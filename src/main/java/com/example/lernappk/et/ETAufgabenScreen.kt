/*
 * Implements the electrical-engineering task screen. From here the user can open the circuit
 * builder, get a practice task for a random or chosen topic, and review or delete tasks they built
 * earlier and saved. All screen state is held in remembered Compose variables. A non-null task
 * together with the solving flag replaces the whole list with ETSolveView. savedEts is filled
 * once, asynchronously, by a Firestore query on the user's dossier, and pendingDelete drives a
 * confirmation dialog. printPractice is separate from the screen: it turns one task into a
 * standalone HTML page and hands it to printHtmlA4 for A4 printing.
 */
package com.example.lernappk.et

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavHostController
import com.example.lernappk.util.printHtmlA4
import com.example.lernappk.ui.theme.auraBannerLayer
import com.example.lernappk.ui.theme.teal
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlin.random.Random
import org.json.JSONObject

/**
 * ETAufgabenScreen.kt — ET-Aufgaben: Schaltung bauen ODER KI-Übungsaufgaben.
 *
 * Ablauf:
 *  1. Thema eines Lehrjahrs (1–4) bzw. Projektleiter antippen → neue Aufgabe NUR zu diesem Thema.
 *  2. Aufgaben-Karte antippen → Lösungsansicht.
 *  3. Selbst gebaute Aufgaben aus dem Dossier erscheinen unter „MEINE GEBAUTEN AUFGABEN".
 */

internal fun etCircuitHtml(svg: String) =
    "<!doctype html><html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><style>" +
        "html,body{margin:0;background:transparent}.w{display:flex;justify-content:center;padding:4px}</style></head>" +
        "<body><div class=\"w\">$svg</div></body></html>"

// Übungsaufgabe drucken (vollständiges HTML-Dokument).
internal fun printPractice(context: Context, t: ETTask) {
    // Builds a complete print document with a header naming the topic, the question, and the
    // circuit SVG scaled down to the column width. Below them is a dashed area at least 60 percent
    // of the viewport high, left empty for handwritten working.
    val html = "<!doctype html><html><head><meta charset=\"utf-8\"><style>body{font-family:Arial,sans-serif;margin:24px;color:#111}" +
        ".frage{font-size:17px;font-weight:700;margin:0 0 16px}.circuit{max-width:420px;margin:0 0 22px}" +
        ".circuit svg{max-width:100%;height:auto}.feld{border:1px dashed #aaa;border-radius:10px;min-height:60vh;padding:12px;color:#aaa;font-size:12px}</style></head><body>" +
        "<h1 style=\"font-size:18px;margin:0 0 2px\">LernStrom &middot; ${t.thema}</h1><div style=\"color:#666;font-size:12px;margin-bottom:18px\">Übungsaufgabe zum Selber-Rechnen</div>" +
        "<div class=\"frage\">${t.frage}</div><div class=\"circuit\">${t.circuit}</div>" +
        "<div class=\"feld\">Platz für deine Rechnung …</div></body></html>"
    // "LernStrom-Aufgabe" is passed to printHtmlA4 as the job title, and printing itself is left
    // entirely to that helper.
    printHtmlA4(context, html, "LernStrom-Aufgabe")
}

/**
 * Composes the task hub. Taps only change local state or navigate, and each state change
 * recomposes the screen into either the solve view or the list view.
 */
@Composable
fun ETAufgabenScreen(navController: NavHostController) {
    val cs = MaterialTheme.colorScheme
    val muted = cs.onBackground.copy(alpha = 0.55f)

    // While this is null, no generated-task card is shown and the practice card shows an arrow
    // instead of the refresh glyph.
    var task by remember { mutableStateOf<ETTask?>(null) }
    var topic by remember { mutableStateOf("") }
    // Only has an effect while task is non-null; the pair then switches the whole screen to
    // ETSolveView.
    var solving by remember { mutableStateOf(false) }
    var savedEts by remember { mutableStateOf<List<SavedEt>>(emptyList()) }
    // Holds the id of the single expanded saved card. Opening another card collapses the previous
    // one, and tapping the open card sets this back to null.
    var expandedId by remember { mutableStateOf<String?>(null) }
    var pendingDelete by remember { mutableStateOf<SavedEt?>(null) }  // Lösch-Bestätigung

    // The dialog is composed only while a deletion is pending. Dismissing it or tapping Abbrechen
    // just clears pendingDelete. Confirming starts the Firestore delete without waiting for or
    // checking its result, and removes the entry from the local list at once. Without a signed-in
    // user, only the local list shrinks.
    pendingDelete?.let { et ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("Aufgabe löschen?", color = cs.onSurface, fontWeight = FontWeight.Bold) },
            text = { Text("„${et.title}\" wirklich löschen?", color = cs.onBackground.copy(alpha = 0.6f)) },
            confirmButton = {
                Button(
                    onClick = {
                        FirebaseAuth.getInstance().currentUser?.uid?.let { uid ->
                            FirebaseFirestore.getInstance().collection("users").document(uid)
                                .collection("dossier").document(et.id).delete()
                        }
                        savedEts = savedEts.filter { it.id != et.id }
                        pendingDelete = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE03B3B))
                ) { Text("Löschen", fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("Abbrechen", color = cs.onBackground.copy(alpha = 0.6f)) } },
            containerColor = cs.surface
        )
    }

    // The delegated state is copied into a local val so the null check below can smart-cast it.
    val t = task
    // This early return sits before LaunchedEffect, so while solving the effect leaves the
    // composition. When the user goes back, it enters again and reloads the saved tasks.
    if (solving && t != null) {
        ETSolveView(topic = topic, onBack = { solving = false }, task = t, backLabel = "← Zurück")
        return
    }

    // Eigene gespeicherte ET-Aufgaben laden
    LaunchedEffect(Unit) {
        // Without a signed-in user nothing is queried and savedEts stays empty.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@LaunchedEffect
        // The server filters by area, then the client keeps only documents whose typ is
        // et-aufgabe. No failure listener is attached, so on error the list keeps its previous
        // contents.
        FirebaseFirestore.getInstance().collection("users").document(uid).collection("dossier")
            .whereEqualTo("bereich", "ET-Aufgaben__0").get()
            .addOnSuccessListener { snap ->
                savedEts = snap.documents.filter { it.getString("typ") == "et-aufgabe" }.map { d ->
                    val tt = mutableListOf<Pair<String, String>>()
                    // Stays null when etData has no totals object, which hides the totals line on
                    // the card.
                    var tot: String? = null
                    // Bei fehlerhaften etData bleibt die Aufgabe mit den bis dahin gelesenen Werten erhalten
                    runCatching {
                        // A missing etData field is parsed as an empty object, which gives an
                        // empty task list and no totals.
                        val obj = JSONObject(d.getString("etData") ?: "{}")
                        val arr = obj.optJSONArray("tasks")
                        // optString turns a missing q or a into an empty string. A non-object
                        // entry makes getJSONObject throw, and runCatching keeps the pairs already
                        // added.
                        if (arr != null) for (i in 0 until arr.length()) { val e = arr.getJSONObject(i); tt.add(e.optString("q") to e.optString("a")) }
                        tot = obj.optJSONObject("totals")?.let {
                            // Rounds to two decimals; for example, 3.14159 becomes 314.159, rounds
                            // to 314 and ends as 3.14. A missing key gives NaN from optDouble, and
                            // Math.round(NaN) is 0, so the value shows as 0.0.
                            val round2 = { v: Double -> Math.round(v * 100.0) / 100.0 }
                            "I_ges ${round2(it.optDouble("Itot"))} A · Z ${round2(it.optDouble("Zges"))} Ω · cosφ ${round2(it.optDouble("cosphi"))}"
                        }
                    }
                    // The Firestore document id becomes the SavedEt id, which is what deletion and
                    // expansion match on.
                    SavedEt(d.id, d.getString("title") ?: "Eigene ET-Aufgabe", tt, tot)
                }
            }
    }

    // A single scrolling column holds every section, so the saved-task list grows the page instead
    // of scrolling on its own.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(auraBannerLayer(cs.background))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(28.dp))
        // Pops this screen off the navigation back stack.
        TextButton(onClick = { navController.popBackStack() }, contentPadding = PaddingValues(0.dp)) {
            Text("← Zurück", color = muted, fontSize = 13.sp)
        }
        Spacer(modifier = Modifier.height(6.dp))

        Text("ET-Aufgaben", color = cs.onBackground, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text("Eigene Schaltungen bauen & KI-Übungsaufgaben lösen.", color = muted, fontSize = 14.sp)

        Spacer(modifier = Modifier.height(18.dp))

        // ── Eigene Aufgabe bauen ──
        Card(
            modifier = Modifier.fillMaxWidth().clickable { navController.navigate("et_builder") },
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF14B8A6))
        ) { Row(modifier = Modifier.fillMaxWidth().padding(18.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) { Row(verticalAlignment = Alignment.CenterVertically) { Text("", fontSize = 22.sp); Spacer(modifier = Modifier.width(12.dp)); Column { Text("Eigene Aufgabe bauen", color = cs.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold); Text("ET-Schaltung zeichnen & Tabelle ausfüllen", color = muted, fontSize = 12.sp) } }; Text("→", color = teal, fontSize = 18.sp) } }
        // The next card picks a random topic from all of ET_TOPICS, project-leader ones included.
        // It replaces any current task and keeps the list view.
        Spacer(modifier = Modifier.height(10.dp))

        // ── KI-Übungsaufgabe ──
        Card(
            modifier = Modifier.fillMaxWidth().clickable { neueAufgabe(topicKey = { topic = it }, onTask = { task = it; solving = false }) },
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = cs.surface),
            border = BorderStroke(1.dp, teal.copy(alpha = 0.5f))
        ) {
            Row(modifier = Modifier.fillMaxWidth().padding(18.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("", fontSize = 22.sp)
                    Spacer(modifier = Modifier.width(12.dp))
                    Column {
                        Text("KI-Übungsaufgabe", color = cs.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text("Neue Aufgabe zum Üben erzeugen lassen", color = muted, fontSize = 12.sp)
                    }
                }
                // Shows an arrow when no task exists yet, and a refresh glyph when tapping would
                // replace the current one.
                Text(if (t == null) "→" else "↻", color = teal, fontSize = 18.sp)
            }
        }

        // Tapping this card sets solving, and the next recomposition takes the early-return path
        // into ETSolveView.
        if (t != null) {
            Spacer(modifier = Modifier.height(10.dp))
            Card(
                modifier = Modifier.fillMaxWidth().clickable { solving = true },
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = cs.surface)
            ) {
                Box {
                    Column(modifier = Modifier.padding(14.dp)) {
                        Text(t.thema, color = teal, fontSize = 11.sp, fontWeight = FontWeight.Black)
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(t.frage, color = cs.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp, modifier = Modifier.padding(end = 22.dp))
                        Spacer(modifier = Modifier.height(8.dp))
                        // The circuit SVG is shown in a WebView with a transparent background and
                        // JavaScript off. update reloads the wrapped HTML whenever it reruns, so a
                        // new task's circuit replaces the old one in the same view.
                        AndroidView(
                            factory = { c -> WebView(c).apply { setBackgroundColor(0); settings.javaScriptEnabled = false } },
                            modifier = Modifier.fillMaxWidth().height(150.dp),
                            update = { wv -> wv.loadDataWithBaseURL(null, etCircuitHtml(t.circuit), "text/html", "utf-8", null) }
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Text("Tippen zum Lösen →", color = teal, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
                    }
                    // Drawn over the column at the top-right corner. It clears only the task, and
                    // topic keeps its last value.
                    Text(
                        "✕",
                        color = muted, fontSize = 18.sp,
                        modifier = Modifier.align(Alignment.TopEnd).padding(10.dp).clickable { task = null }
                    )
                }
            }
        }

        // ── nach Lehrjahr / Projektleiter wählen ──
        Spacer(modifier = Modifier.height(22.dp))
        Text("ÜBEN NACH LEHRJAHR", color = muted, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
        Spacer(modifier = Modifier.height(4.dp))
        Text("Thema antippen → neue Aufgabe dazu. Werte immer zufällig (nie gleich).", color = muted, fontSize = 12.sp)
        Spacer(modifier = Modifier.height(10.dp))

        // Builds one heading and chip row per training year from 1 to 4, using only
        // non-project-leader topics. Years without topics are skipped entirely.
        for (lj in 1..4) {
            val topics = ET_TOPICS.filter { !it.pl && it.lj == lj }
            if (topics.isEmpty()) continue
            Text("Lehrjahr $lj", color = teal, fontSize = 12.5.sp, fontWeight = FontWeight.Black)
            Spacer(modifier = Modifier.height(6.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                for (tp in topics) {
                    EtTopicChip(tp.icon, tp.name, teal, cs) {
                        // Sets the topic key before creating the task, so ETSolveView later
                        // receives the matching topic. Resetting solving keeps the user on this
                        // screen with the new card.
                        topic = tp.key; task = newTask(tp.key); solving = false
                    }
                }
            }
            Spacer(modifier = Modifier.height(14.dp))
        }

        Text("Projektleiter", color = teal, fontSize = 12.5.sp, fontWeight = FontWeight.Black)
        Spacer(modifier = Modifier.height(6.dp))
        // Project-leader topics are listed apart from the years. When there are none, a
        // placeholder text is shown instead of an empty row.
        val plTopics = ET_TOPICS.filter { it.pl }
        if (plTopics.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                for (tp in plTopics) {
                    EtTopicChip(tp.icon, tp.name, teal, cs) {
                        topic = tp.key; task = newTask(tp.key); solving = false
                    }
                }
            }
        } else {
            Text("Projektleiter-Aufgaben (RLC, Kompensation, Drehstrom …) — kommen bald.", color = muted, fontSize = 12.5.sp)
        }

        // ── Meine gebauten Aufgaben ──
        Spacer(modifier = Modifier.height(22.dp))
        // The count is appended only when at least one saved task exists; for example, three
        // entries give "MEINE GEBAUTEN AUFGABEN (3)".
        Text("MEINE GEBAUTEN AUFGABEN" + (if (savedEts.isNotEmpty()) " (${savedEts.size})" else ""), color = muted, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
        Spacer(modifier = Modifier.height(8.dp))
        if (savedEts.isEmpty()) {
            Text("Noch keine eigenen Aufgaben — tippe oben auf \"Eigene Aufgabe bauen\". ", color = muted, fontSize = 13.sp)
        } else {
            for (et in savedEts) {
                // Computed per card so the arrow glyph and the detail block agree with the single
                // expandedId.
                val open = expandedId == et.id
                Card(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = cs.surface)
                ) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        // The whole title row toggles expansion, but the delete button inside it
                        // handles its own taps.
                        Row(modifier = Modifier.fillMaxWidth().clickable { expandedId = if (open) null else et.id }, verticalAlignment = Alignment.CenterVertically) {
                            Text(if (open) "▼ " else "▶ ", color = muted, fontSize = 11.sp)
                            Text(et.title, color = cs.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            // Only records the entry; the actual deletion waits for the
                            // confirmation dialog.
                            IconButton(onClick = { pendingDelete = et }, modifier = Modifier.size(34.dp)) {
                                Icon(Icons.Filled.Delete, contentDescription = "Aufgabe löschen", tint = Color(0xFFE03B3B), modifier = Modifier.size(18.dp))
                            }
                        }
                        if (open) {
                            Spacer(modifier = Modifier.height(6.dp))
                            // The totals line appears only when the stored data had a totals
                            // object.
                            if (et.totals != null) { Text(et.totals, color = muted, fontSize = 12.sp); Spacer(modifier = Modifier.height(6.dp)) }
                            // A saved circuit with no question pairs gets a placeholder line.
                            // Otherwise each question is followed by its answer.
                            if (et.tasks.isEmpty()) Text("Selbst gebaute ET-Schaltung.", color = muted, fontSize = 12.sp)
                            else et.tasks.forEach { tq ->
                                Text(tq.first, color = cs.onSurface, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                Text("→ ${tq.second}", color = muted, fontSize = 13.sp)
                                Spacer(modifier = Modifier.height(6.dp))
                            }
                        }
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(28.dp))
    }
}

// Zufällige Themenwahl (für "KI-Übungsaufgabe").
private fun neueAufgabe(topicKey: (String) -> Unit, onTask: (ETTask) -> Unit) {
    // Requires ET_TOPICS to be non-empty. topicKey is called before onTask, so the topic is
    // already set when the task arrives.
    val pick = ET_TOPICS[Random.nextInt(ET_TOPICS.size)]
    topicKey(pick.key)
    onTask(newTask(pick.key))
}

/**
 * Draws a rounded, bordered pill holding an icon and a label. Clipping comes before the background
 * so the fill and the touch ripple keep the rounded corners. Padding is applied after clickable,
 * so the padded area is also part of the touch target.
 */
@Composable
internal fun EtTopicChip(icon: String, name: String, accent: Color, cs: ColorScheme, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(cs.surface)
            .border(1.dp, cs.onBackground.copy(alpha = 0.14f), RoundedCornerShape(10.dp))
            .clickable { onClick() }
            .padding(horizontal = 13.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(icon, color = accent, fontSize = 13.sp, fontWeight = FontWeight.Black)
        Spacer(modifier = Modifier.width(7.dp))
        Text(name, color = cs.onSurface, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
