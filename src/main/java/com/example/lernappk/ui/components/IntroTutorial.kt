/*
 * Shows a one-time, step-by-step intro dialog for a training mode and draws a mock illustration
 * for each step. IntroTutorial decides whether to show by checking a process-wide cache first,
 * then the signed-in user's Firestore document for a `tutorialsSeen` list. Every way of closing
 * records the key in both places. While the dialog is open, one `step` index drives the caption,
 * the progress dots, the button label and the art lambda, and it advances itself until the last
 * caption. EtIntroTutorial and VizIntroTutorial supply the key, title, captions and an art
 * composable (EtArt, VizArt), so each art's step checks must follow the caption order.
 */
package com.example.lernappk.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.lernappk.ui.theme.Teal
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.delay

/**
 * Visual first-use introduction for a training mode.
 *
 * Shows itself once per account (Firestore `tutorialsSeen` array) and can be
 * skipped/dismissed at any time. Two built-in scenes:
 * "et" (ET-Modus) and "viz" (Visualisierungen).
 */
@Composable
fun IntroTutorial(
    tutorialKey: String,
    title: String,
    captions: List<String>,
    art: @Composable (step: Int) -> Unit
) {
    // With no captions there is no step to show: lastIdx would be -1 and captions[step] would
    // throw, so nothing is composed.
    if (captions.isEmpty()) return
    // Keyed on tutorialKey, so a new key starts hidden again; it only turns true inside the
    // Firestore success callback.
    var show by remember(tutorialKey) { mutableStateOf(false) }
    LaunchedEffect(tutorialKey) {
        // A cache hit skips the network read completely. Keys reach the cache only here, from the
        // server's answer, and in markAndClose.
        if (TutorialSeenCache.seen.contains(tutorialKey)) return@LaunchedEffect
        // With no signed-in user the effect ends and the tutorial never appears.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@LaunchedEffect
        // Only a success listener is attached: if the read fails, show stays false and the dialog
        // never opens. The callback runs later, and its state write triggers recomposition.
        FirebaseFirestore.getInstance().collection("users").document(uid).get()
            .addOnSuccessListener { doc ->
                val seen = (doc.get("tutorialsSeen") as? List<*>)?.filterIsInstance<String>() ?: emptyList()
                // A document without the field, or with a non-list value, yields an empty list, so
                // the tutorial is shown; non-string entries are ignored.
                if (seen.contains(tutorialKey)) {
                    // Caching the server's answer lets later compositions with the same key skip
                    // the read.
                    TutorialSeenCache.seen.add(tutorialKey)
                } else {
                    show = true
                }
            }
    }
    // Everything below, including the step state and the autoplay timer, is composed only while
    // show is true.
    if (!show) return

    // Mark as seen permanently — in the cache and on the server.
    fun markAndClose() {
        // The dialog dismissal, ✕, Überspringen and the final button all call this. The cache is
        // updated first and unconditionally, so the tutorial stays hidden for the rest of the
        // process even when signed out.
        TutorialSeenCache.seen.add(tutorialKey)
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        if (uid != null) {
            // arrayUnion adds the key only if it is absent, so closing repeatedly leaves a single
            // entry; the write result is not observed.
            FirebaseFirestore.getInstance().collection("users").document(uid)
                .update("tutorialsSeen", FieldValue.arrayUnion(tutorialKey))
        }
        // On the next recomposition the early return above removes the dialog.
        show = false
    }

    // Indexes captions and is passed to art; the code keeps it within 0..lastIdx.
    var step by remember { mutableStateOf(0) }
    val lastIdx = captions.size - 1

    // "Autoplay": advance through the scenes automatically; the user still
    // clicks "Weiter" or skips at any time.
    LaunchedEffect(step) {
        // The effect restarts on every step change, manual or automatic, so each step gets a full
        // 2800 ms. With five captions (lastIdx 4), an untouched dialog reaches the last step after
        // four waits, 11.2 s, and then stops.
        if (step >= lastIdx) return@LaunchedEffect
        delay(2800)
        // Keeps step from passing lastIdx.
        if (step < lastIdx) step += 1
    }

    val scheme = MaterialTheme.colorScheme
    // Tapping outside or pressing back counts as finishing and marks the tutorial seen
    // permanently, the same as skipping.
    Dialog(onDismissRequest = { markAndClose() }) {
        Surface(shape = RoundedCornerShape(20.dp), color = scheme.background) {
            Column(Modifier.fillMaxWidth().padding(18.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight 1f gives the title the remaining width, which keeps ✕ at the right
                    // edge.
                    Text(
                        title,
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.Bold,
                        fontSize = 17.sp,
                        color = scheme.onBackground
                    )
                    Text(
                        "✕",
                        modifier = Modifier.clickable { markAndClose() }.padding(4.dp),
                        color = scheme.onBackground.copy(alpha = 0.5f),
                        fontSize = 18.sp
                    )
                }
                Spacer(Modifier.height(10.dp))

                // Illustration of the current step
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0xFF0B1320))
                        .padding(12.dp)
                ) {
                    // The art is redrawn on each step change. The box background is a fixed dark
                    // colour regardless of theme, and the art colours are chosen against it.
                    art(step)
                }

                Spacer(Modifier.height(12.dp))
                // The minimum height keeps the dialog from jumping in size between short and long
                // captions.
                Text(
                    captions[step],
                    modifier = Modifier.heightIn(min = 56.dp),
                    color = scheme.onBackground,
                    fontSize = 14.sp
                )
                Spacer(Modifier.height(8.dp))

                // Step dots
                Row(
                    horizontalArrangement = Arrangement.Center,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // One dot per caption; only the current step's dot is Teal.
                    for (i in captions.indices) {
                        Box(
                            Modifier
                                .padding(horizontal = 3.dp)
                                .size(8.dp)
                                .clip(CircleShape)
                                .background(if (i == step) Teal else scheme.onBackground.copy(alpha = 0.2f))
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    OutlinedButton(
                        onClick = { markAndClose() },
                        modifier = Modifier.weight(1f)
                    ) { Text("Überspringen") }
                    // Before the last step this advances, which also restarts the autoplay delay
                    // through the effect key. On the last step it closes and marks the tutorial
                    // seen, and the label below follows the same condition.
                    Button(
                        onClick = { if (step < lastIdx) step += 1 else markAndClose() },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = Teal)
                    ) {
                        Text(if (step < lastIdx) "Weiter" else "Los geht's", color = androidx.compose.ui.graphics.Color.White)
                    }
                }
            }
        }
    }
}

// ── Scene: ET-Modus ───────────────────────────────────────────────────────

@Composable
fun EtIntroTutorial() {
    // Five captions give steps 0..4, which are the values EtArt checks.
    IntroTutorial(
        tutorialKey = "et",
        title = "So funktioniert der ET-Modus",
        captions = listOf(
            "Oben steht die Aufgabe mit Schaltbild und allen gegebenen Werten.",
            "Rechne von Hand auf dem Schmierblatt — mit Finger oder Stift (am besten Tablet).",
            "Hilfe nötig? Taschenrechner und Formelbuch öffnen sich als Fenster.",
            "„Antwort prüfen\": Die KI liest deine Handschrift und markiert Fehler rot.",
            "„Lösung aufdecken\" zeigt Ergebnis und Rechenweg. „Neue Aufgabe\" gibt es unendlich."
        ),
        art = { step -> EtArt(step) }
    )
}

/**
 * Builds a mock ET screen that fills in step by step. Step 0 shows a placeholder, 1 the formula, 2
 * the numbers and lit tools, 3 a red badge and a lit check button, 4 the result chip and
 * "Nächste".
 */
@Composable
internal fun EtArt(step: Int) {
    Column(Modifier.fillMaxWidth()) {
        // Task card
        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Color(0xFF16344E))
                .padding(8.dp)
        ) {
            Column {
                Text("U = 230 V · R = 46 Ω", color = Color(0xFFEAF2F0), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text("Gesucht: Strom I = ?", color = Color(0xFF9FB0BF), fontSize = 10.sp)
            }
        }
        Spacer(Modifier.height(6.dp))
        // Scratch paper
        Box(
            Modifier.fillMaxWidth().height(70.dp).clip(RoundedCornerShape(8.dp))
                .background(Color.White).padding(8.dp)
        ) {
            // From step 1 the formula appears, and from step 2 the calculation is appended to it;
            // the if-expression supplies an empty suffix before that.
            if (step >= 1) Text(
                "I = U / R" + if (step >= 2) "  = 230 / 46 = 5 A" else "",
                color = Color(0xFF1A1A1A), fontSize = 13.sp, fontWeight = FontWeight.SemiBold
            ) else Text("… hier von Hand rechnen …", color = Color(0xFF9FB6C0), fontSize = 11.sp)
            // align places the badge over the top-right corner of the scratch text inside the same
            // Box.
            if (step == 3) Box(
                Modifier.align(Alignment.TopEnd).clip(RoundedCornerShape(4.dp))
                    .background(Color(0xFFFF3B30)).padding(horizontal = 5.dp, vertical = 2.dp)
            ) { Text("Einheit prüfen!", color = Color.White, fontSize = 8.sp, fontWeight = FontWeight.Bold) }
            if (step == 4) Box(
                Modifier.align(Alignment.BottomEnd).clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFF0C2A26)).padding(horizontal = 8.dp, vertical = 4.dp)
            ) { Text("I = 5 A", color = Color(0xFF7CFFB0), fontSize = 14.sp, fontWeight = FontWeight.Bold) }
        }
        Spacer(Modifier.height(6.dp))
        // Tool bar
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // Positions 1 and 2 (calculator and book) light up on step 2, matching that step's
            // caption about the calculator and the formula book.
            listOf("✍", "🧮", "📖", "🖨").forEachIndexed { i, ic ->
                val act = step == 2 && (i == 1 || i == 2)
                Box(
                    Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                        .background(if (act) Teal else Color(0xFF172331))
                        .padding(vertical = 5.dp),
                    contentAlignment = Alignment.Center
                ) { Text(ic, fontSize = 12.sp) }
            }
        }
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The check box is lit on step 3; the solution box is lit and relabelled on step 4.
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                    .background(if (step == 3) Teal else Color(0xFF172331)).padding(vertical = 6.dp),
                contentAlignment = Alignment.Center
            ) { Text("✓ Prüfen (KI)", color = if (step == 3) Color(0xFF04221D) else Color(0xFFEAF2F0), fontSize = 10.sp, fontWeight = FontWeight.Bold) }
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                    .background(if (step == 4) Teal else Color(0xFF172331)).padding(vertical = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    if (step == 4) "Nächste →" else "Lösung",
                    color = if (step == 4) Color(0xFF04221D) else Color(0xFFEAF2F0),
                    fontSize = 10.sp, fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

// ── Scene: Visualisierungen ───────────────────────────────────────────────

@Composable
fun VizIntroTutorial() {
    // Four captions give steps 0..3, the same range VizArt reacts to.
    IntroTutorial(
        tutorialKey = "viz",
        title = "So funktionieren die Visualisierungen",
        captions = listOf(
            "Jede Visualisierung zeigt ein Diagramm (hier das Spannungsdreieck) und Regler.",
            "Zieh an einem Regler — das Diagramm ändert sich sofort live.",
            "Rechts werden alle Werte (Z, I, cos φ …) in Echtzeit mitberechnet.",
            "Unten erklärt „Erklärung — was macht was & warum?\" jede Größe."
        ),
        art = { step -> VizArt(step) }
    )
}

/**
 * Builds a mock visualisation screen. Step 0 shows a low triangle, the slider at 0.3 and the first
 * values. From step 1 on, the triangle is full height, the slider is at 0.72 and Z and cos φ
 * change. Step 1 enlarges the knob, step 2 tints the value cards green, and step 3 lights the
 * explanation toggle.
 */
@Composable
internal fun VizArt(step: Int) {
    val focusLive = step == 1   // the slider is focused
    // Scales the height of the vertical leg, so the triangle grows together with the slider jump
    // after step 0.
    val e = if (step == 0) 0.4f else 1.0f

    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start, modifier = Modifier.fillMaxWidth()) {
            Box(
                Modifier.weight(1f).height(110.dp).clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFF131A2A))
            ) {
                Canvas(Modifier.fillMaxSize().padding(14.dp)) {
                    // size is the drawing area left after the 14 dp padding.
                    val w = size.width; val h = size.height
                    val legX = (w * 0.62f)
                    // y grows downward, so lift is the y of the vertical leg's top. With e = 1,
                    // lift = 0.28h and the triangle spans 72% of the height; with e = 0.4, lift =
                    // 0.712h, which is only 28.8% tall.
                    val lift = h - (h * 0.72f * e)
                    // Base from bottom-left to legX, then the vertical leg up, then the hypotenuse
                    // from bottom-left to the leg's top closes the triangle.
                    drawLine(Color(0xFF34D399), Offset(0f, h), Offset(legX, h), strokeWidth = 6f)
                    drawLine(Color(0xFFF472B6), Offset(legX, h), Offset(legX, lift), strokeWidth = 6f)
                    drawLine(Color(0xFF38BDF8), Offset(0f, h), Offset(legX, lift), strokeWidth = 7f)
                }
            }
            Spacer(Modifier.width(8.dp))
            // Weights 1 and 0.85 split the row between the diagram and the value cards.
            Column(Modifier.weight(0.85f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf(
                    "Z" to (if (step == 0) "120 Ω" else "178 Ω"),
                    "cos φ" to (if (step == 0) "0.86" else "0.56"),
                    "I" to "5,0 A"
                ).forEach { (k, v) ->
                    val live = step == 2
                    Box(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                            .background(if (live) Color(0xFF0C2A26) else Color(0xFF16344E)).padding(horizontal = 8.dp, vertical = 5.dp)
                    ) {
                        Column {
                            Text(k, color = Color(0xFF9FB0BF), fontSize = 8.sp)
                            Text(v, color = if (live) Color(0xFF7CFFB0) else Color(0xFFEAF2F0), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
        // Slider
        Spacer(Modifier.height(8.dp))
        // Steps 1 and up share 0.72, in step with e switching to 1.0.
        val sliderT = when (step) {
            0 -> 0.3f
            1 -> 0.72f
            else -> 0.72f
        }
        // Three layers: the full track, a filled part sliderT wide, and a box of the same width
        // with the knob at its end. With sliderT 0.3, the knob's right edge sits at 30% of the
        // width.
        Box(Modifier.fillMaxWidth().height(20.dp)) {
            Box(Modifier.fillMaxWidth().height(4.dp).align(Alignment.CenterStart)
                .clip(CircleShape).background(Color(0xFF24506E)))
            Box(Modifier.fillMaxWidth(sliderT).height(4.dp).align(Alignment.CenterStart)
                .clip(CircleShape).background(Teal))
            Box(Modifier.fillMaxWidth(sliderT).align(Alignment.CenterStart), contentAlignment = Alignment.CenterEnd) {
                // The knob grows from 14 to 18 dp on step 1 to show the slider in focus.
                Box(
                    Modifier.size(if (focusLive) 18.dp else 14.dp).clip(CircleShape)
                        .background(Teal)
                )
            }
        }
        // Explain toggle
        Spacer(Modifier.height(8.dp))
        // Highlighted only on step 3, the last Viz caption.
        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(9.dp))
                .background(if (step == 3) Teal else Color(0xFF172331))
                .padding(vertical = 6.dp), contentAlignment = Alignment.Center
        ) {
            Text(
                "?  Erklärung — was macht was & warum?",
                color = if (step == 3) Color(0xFF04221D) else Color(0xFFEAF2F0),
                fontSize = 10.sp, fontWeight = FontWeight.Bold
            )
        }
    }
}
