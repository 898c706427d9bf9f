/*
 * Runs an interactive AC circuit editor where the user adds components from a palette, drags them,
 * and joins pins or junction dots with wires. Tap-built wires, junctions and components are kept
 * as remembered snapshot lists inside ETBuilderScreen and passed into top-level helpers that edit
 * them. Evaluation merges wire-joined pins into numbered nodes with a union-find, hands the
 * components to solveCircuit at the typed frequency, and stores the result. The canvas then draws
 * current and voltage arrows and a totals card, which can be saved to the dossier. Every edit
 * clears the result and stops the flow animation, so shown values never describe a changed
 * circuit.
 */
package com.example.lernappk.et

import android.content.res.Configuration
import android.graphics.Paint
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.lernappk.course.SelectedYear
import com.example.lernappk.profession.SelectedProfession
import com.example.lernappk.quest.QuestRepository
import com.example.lernappk.ui.theme.teal
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Also the hit-test scale: the body radius of 75 used for selecting and dragging is half of this
 * length.
 */
private const val W = 150f   // distance from pin a to pin b of a component
private const val PINR = 34f // label offset above a component's centre

// ──────────────────────────────────────────────────────────────────────────────
// Geometrie
// ──────────────────────────────────────────────────────────────────────────────
private fun pinPos(c: EtComp, side: String): Offset {
    // Pin a is the anchor itself, so rotating a component pivots it about pin a while pin b swings
    // around it.
    if (side == "a") return Offset(c.x, c.y)
    // Degrees to radians; rot 90 gives cos 0 and sin 1, putting pin b at (x, y+150), below pin a
    // because canvas y grows downward.
    val rad = c.rot * PI.toFloat() / 180f
    return Offset(c.x + cos(rad) * W, c.y + sin(rad) * W)
}

/**
 * Centre of the lead, e.g. (x+75, y) at rot 0; bodies, value arrows and the body hit tests are all
 * placed around it.
 */
private fun midPos(c: EtComp): Offset {
    val rad = c.rot * PI.toFloat() / 180f
    return Offset(c.x + cos(rad) * (W / 2f), c.y + sin(rad) * (W / 2f))
}

/**
 * Projects p onto the line through a and b, clamps the parameter t to [0,1] so points past either
 * end measure to that endpoint, then returns the distance to the clamped foot.
 */
private fun distToSeg(p: Offset, a: Offset, b: Offset): Float {
    val dx = b.x - a.x; val dy = b.y - a.y
    val len2 = dx * dx + dy * dy
    // A segment of near-zero length has no direction, so the distance to a alone is used instead
    // of dividing by len2; this happens when both wire ends share an x, making the first leg of
    // the L route empty.
    if (len2 < 0.001f) return hypot((p.x - a.x).toDouble(), (p.y - a.y).toDouble()).toFloat()
    // Example: a=(0,0), b=(10,0), p=(15,3) gives t=150/100=1.5, clamped to 1, so the distance is
    // hypot(5,3) ≈ 5.83 to the endpoint b.
    val t = (((p.x - a.x) * dx + (p.y - a.y) * dy) / len2).coerceIn(0f, 1f)
    return hypot((p.x - (a.x + dx * t)).toDouble(), (p.y - (a.y + t * dy)).toDouble()).toFloat()
}

/**
 * Short symbol used as the canvas label prefix; any type without a case shows its raw type key.
 */
private fun label(c: EtComp): String = when (c.type) {
    "source" -> "U"; "lamp" -> "La"; else -> c.type
}

/**
 * Rounds to two decimals and drops a trailing ".0": 3.14159 becomes 314.159, then 314, then
 * "3.14", while 2.0 prints as "2".
 */
private fun fmt(n: Double): String {
    val r = (n * 100).let { kotlin.math.round(it) } / 100
    // A rounded value equal to its Long conversion is whole and prints without decimals.
    return if (r == r.toLong().toDouble()) r.toLong().toString() else r.toString()
}

// ── StromkreisGraph: Pins-Gruppen-Graph (union-find), Junctions binden mehrere Stellen ──
private fun resolveNodes(comps: List<EtComp>, wires: List<Pair<String, String>>, junctions: List<Junction> = emptyList()):
        Pair<Map<String, Int>, Int> {
    // Maps each key (a pin "id:a"/"id:b" or a junction id) towards its group's root; a key mapped
    // to itself is a root.
    val parent = HashMap<String, String>()
    // Walks parent links to the root and then links x straight to it. A key never seen maps to
    // nothing, so the loop stops at once and x becomes its own root.
    fun find(x: String): String {
        var r = x
        while (parent[r] != null && parent[r] != r) r = parent[r]!!
        parent[x] = r
        return r
    }
    // Registers both keys if new, then hangs a's root under b's root, merging the two groups.
    fun union(a: String, b: String) { parent.putIfAbsent(a, a); parent.putIfAbsent(b, b); parent[find(a)] = find(b) }
    // Every pin is registered up front so a pin with no wire still forms its own one-pin node.
    for (c in comps) { parent.putIfAbsent("${c.id}:a", "${c.id}:a"); parent.putIfAbsent("${c.id}:b", "${c.id}:b") }
    for (j in junctions) parent.putIfAbsent(j.id, j.id)
    // Each wire merges its two ends. An end naming a component no longer in comps is only
    // registered, never numbered, because numbering below walks component pins only.
    for (w in wires) union(w.first, w.second)
    // Ties each junction to the key it was bonded to when it split a wire.
    for (j in junctions) union(j.id, j.bond)   // Junction verbindet seine Klemmen
    // Node numbers are handed out to roots in the order first met while walking comps in list
    // order, pin a before pin b.
    val nodeOfRoot = HashMap<String, Int>(); val nodeOfPin = HashMap<String, Int>(); var count = 0
    for (c in comps) for (side in listOf("a", "b")) {
        val r = find("${c.id}:$side")
        // Example: R1 and R2 with one wire R1:b–R2:a give R1:a→0, R1:b→1, R2:a→1, R2:b→2 and count
        // 3.
        val id = nodeOfRoot.getOrPut(r) { count++ }
        nodeOfPin["${c.id}:$side"] = id
    }
    // Groups holding only junctions and no pin get no number and do not add to the count.
    return nodeOfPin to count
}

private fun evaluate(
    comps: List<EtComp>, wires: List<Pair<String, String>>,
    junctions: List<Junction>,
    message: MutableState<String>, result: MutableState<SolveResult?>,
    frequency: MutableState<String>, simOn: MutableState<Boolean>
) {
    // Clears any earlier error so it does not linger above a successful result.
    message.value = ""
    // Without a source the solver is never called; the result is cleared, which also keeps
    // toggleSim from starting the animation.
    if (comps.none { it.type == "source" }) {
        message.value = "F\u00fcge eine Spannungsquelle ein."; result.value = null; return
    }
    // Nodes are rebuilt from scratch on every evaluation, so edits since the last run are always
    // seen.
    val (nodeOfPin, nnodes) = resolveNodes(comps, wires, junctions)
    // Each component becomes a solver entry carrying its value, switch state, label and the node
    // numbers of its two pins.
    val solverComps = comps.map {
        SolverComp(
            it.id, it.type, it.value,
            nodeOfPin["${it.id}:a"] ?: -1,
            nodeOfPin["${it.id}:b"] ?: -2,
            it.closed,
            it.label,
        )
    }
    // Text that is not a number, including an empty field, falls back to 50 Hz.
    val solved = solveCircuit(solverComps, nnodes, (frequency.value.toDoubleOrNull() ?: 50.0))
    // On failure the error text is shown, the old result is dropped and the flow animation is
    // stopped.
    if (!solved.ok) {
        message.value = solved.error.toString()
        result.value = null
        simOn.value = false
    } else {
        // On success only the result changes; the message stays empty from the reset above.
        result.value = solved
    }
}

// ──────────────────────────────────────────────────────────────────────────────
@Composable
fun ETBuilderScreen(navController: NavHostController) {
    // ── Domain state ──
    val comps = remember { mutableStateListOf<EtComp>() }
    // wire = Pair(endA, endB) — each end "compId:a|b" OR junction id
    val wires = remember { mutableStateListOf<Pair<String, String>>() }
    val junctions = remember { mutableStateListOf<Junction>() }           // n-fach Verteilpunkte
    val pendingPin = remember { mutableStateOf<String?>(null) }           // first tapped pin key or junction id
    // Id of the component whose property bar is shown; null hides the bar.
    val selectedId = remember { mutableStateOf<String?>(null) }
    // Kept as the raw field text and parsed only when evaluating.
    val frequency = remember { mutableStateOf("50") }
    // Shared by component ids and junction ids and only ever increased, so a deleted id is never
    // handed out again.
    val counter = remember { mutableStateOf(0) }
    // Null means no valid evaluation; it hides the value arrows and the totals card, and edits set
    // it back to null.
    val result = remember { mutableStateOf<SolveResult?>(null) }
    val message = remember { mutableStateOf("") }
    // Turned on only by toggleSim after a successful evaluation; it switches wires to blue dashed,
    // animated lines.
    val simOn = remember { mutableStateOf(false) }

    // ── Sim dash animation ──
    val infinite = rememberInfiniteTransition(label = "etflow")
    // Phase climbs from 0 to 14 every 550 ms and restarts; 14 is one dash-plus-gap period (7+7),
    // so the jump back is invisible and the dashes appear to flow continuously.
    val phase by infinite.animateFloat(
        0f, 14f, infiniteRepeatable(tween(550, easing = LinearEasing)), label = "ph"
    )

    Column(Modifier.fillMaxSize().background(Color(0xFF0E1622))) {

        // ── Top bar ──
        Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { navController.popBackStack() }) { Text("Zur\u00fcck", fontSize = 13.sp) }
            Spacer(Modifier.weight(1f))
            Text("Eigene Aufgabe", color = Color.White, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Button(
                onClick = { toggleSim(simOn, comps, wires, junctions, message, result, frequency) },
                colors = ButtonDefaults.buttonColors(containerColor = if (simOn.value) teal else Color(0xFF1B2433)),
                contentPadding = PaddingValues(horizontal = 12.dp),
            ) {
                Text(
                    if (simOn.value) "\u2016 Sim" else "\u25b6 Sim",
                    color = if (simOn.value) Color(0xFF04221D) else teal, fontSize = 13.sp
                )
            }
            Spacer(Modifier.width(8.dp))
            // Evaluates without starting the animation; a failing evaluation still stops a running
            // one.
            Button(
                onClick = { evaluate(comps, wires, junctions, message, result, frequency, simOn) },
                colors = ButtonDefaults.buttonColors(containerColor = teal),
                contentPadding = PaddingValues(horizontal = 12.dp),
            ) { Text("Auswerten", color = Color(0xFF0E1622), fontSize = 13.sp) }
        }

        if (message.value.isNotEmpty())
            Text(message.value, fontSize = 13.sp, color = Color(0xFFEAF2FF), modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp))

        // ── Canvas area ──
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .pointerInput(Unit) {
                    // Tap targets are checked in a fixed order: junction dot (within 22), pin
                    // (within 26), wire (within 11), component body (within 75), else deselect.
                    // The first hit returns, so a tap on a pin lying on a wire connects rather
                    // than splits.
                    detectTapGestures { pt ->
                        // 1. Junction dot?
                        val jn = junctions.firstOrNull { hypot((pt.x - it.x).toDouble(), (pt.y - it.y).toDouble()) < 22 }
                        // A junction works as a wire end with the same three states as a pin: arm,
                        // disarm on a second tap, or connect to the armed end.
                        if (jn != null) {
                            val pin = pendingPin.value
                            when {
                                pin == null -> pendingPin.value = jn.id
                                pin == jn.id -> pendingPin.value = null
                                else -> {
                                    wires.add(pin to jn.id)
                                    pendingPin.value = null
                                    result.value = null; simOn.value = false
                                }
                            }
                            return@detectTapGestures
                        }
                        // 2. Component pin?
                        for (c in comps) for (side in listOf("a", "b")) {
                            val p = pinPos(c, side)
                            if (hypot((pt.x - p.x).toDouble(), (pt.y - p.y).toDouble()) < 26) {
                                onPinTap(wires, pendingPin, result, simOn, c, side)
                                return@detectTapGestures
                            }
                        }
                        // 3. Wire tap → split the wire with a new junction
                        for (w in wires) {
                            // Ends that can no longer be located are skipped rather than
                            // hit-tested.
                            val a = endPos(comps, junctions, w.first) ?: continue
                            val b = endPos(comps, junctions, w.second) ?: continue
                            // Hit-tests the same L-shaped route the canvas draws: horizontal from
                            // a to (b.x, a.y), then vertical to b.
                            val mid = Offset(b.x, a.y)
                            if (distToSeg(pt, a, mid) <= 11f || distToSeg(pt, mid, b) <= 11f) {
                                // The counter is raised before building the id, so junction ids
                                // continue the same sequence as component ids.
                                counter.value++
                                val jid = "j${counter.value}"
                                // The dot sits at the tap point, not snapped onto the wire. Its
                                // bond is the wire's first end, which lets delComp remove it when
                                // that component goes.
                                junctions.add(Junction(jid, pt.x, pt.y, w.first))
                                // The tapped wire is replaced by two wires through the new
                                // junction, keeping the connection intact. The return right after
                                // these edits ends the loop over wires before it moves on over the
                                // changed list.
                                wires.remove(w)
                                wires.add(w.first to jid)
                                wires.add(jid to w.second)
                                result.value = null; simOn.value = false
                                return@detectTapGestures
                            }
                        }
                        // 4. Component body → select
                        for (c in comps) {
                            val m = midPos(c)
                            if (hypot((pt.x - m.x).toDouble(), (pt.y - m.y).toDouble()) < 75) {
                                selectedId.value = c.id
                                return@detectTapGestures
                            }
                        }
                        // Tapping empty space only deselects; an armed pin stays armed.
                        selectedId.value = null
                    }
                }
                .pointerInput(Unit) {
                    // Holds the component being dragged across the callbacks of one gesture; it is
                    // reset when the drag ends.
                    var dragId: String? = null
                    // The drag picks the last matching component in list order, while tap
                    // selection picks the first, so on overlap the two can differ.
                    detectDragGestures(
                        onDragStart = { pt ->
                            dragId = comps.lastOrNull { c ->
                                val m = midPos(c); hypot((pt.x - m.x).toDouble(), (pt.y - m.y).toDouble()) < 75
                            }?.id
                        },
                        onDragEnd = { dragId = null },
                        onDrag = { change, drag ->
                            dragId?.let { id ->
                                comps.find { it.id == id }?.let { c ->
                                    c.x += drag.x; c.y += drag.y
                                }
                                // Only consumed when a component is being moved, so drags over
                                // empty space go on to other handlers.
                                change.consume()
                            }
                        },
                    )
                }
        ) {
            Canvas(Modifier.fillMaxSize()) {
                val strong = Color(0xFFCDD8E6)
                val accent = Color(0xFF16D6B8)
                val textPaint = Paint().apply { color = android.graphics.Color.parseColor("#9FB0C3"); textSize = 30f; isAntiAlias = true }
                val iPaint = Paint().apply { color = android.graphics.Color.parseColor("#2F7BFF"); textSize = 28f; isAntiAlias = true }
                val uPaint = Paint().apply { color = android.graphics.Color.parseColor("#EF4444"); textSize = 28f; isAntiAlias = true }

                // ── Wires ──
                for (w in wires) {
                    val a = endPos(comps, junctions, w.first) ?: continue
                    val b = endPos(comps, junctions, w.second) ?: continue
                    // The negative phase offset shifts the dashes forward over time, from a wire's
                    // first end towards its second.
                    val wireDash = if (simOn.value) PathEffect.dashPathEffect(floatArrayOf(7f, 7f), -phase) else null
                    // Priority: blue while simulating, accent after a successful evaluation, plain
                    // otherwise.
                    val wireColor = when {
                        simOn.value -> Color(0xFF2F7BFF)
                        result.value?.ok == true -> accent
                        else -> strong
                    }
                    // Each wire is drawn as two legs, horizontal then vertical, meeting at the
                    // corner (b.x, a.y).
                    drawLine(wireColor, a, Offset(b.x, a.y), 5f, pathEffect = wireDash)
                    drawLine(wireColor, Offset(b.x, a.y), b, 5f, pathEffect = wireDash)
                }

                // ── Junction dots ──
                for (j in junctions) {
                    // A background-coloured disc is drawn first so wire lines under the dot are
                    // hidden; the ring turns fully opaque whenever any pin or junction is armed.
                    drawCircle(Color(0xFF0E1622), 13f, Offset(j.x, j.y))
                    drawCircle(accent, 13f, Offset(j.x, j.y), style = Stroke(3f), alpha = if (pendingPin.value == null) 0.7f else 1f)
                }

                // ── Components ──
                for (c in comps) {
                    // The lead is drawn pin to pin first; bodies with a background fill then cover
                    // its middle.
                    val ps = pinPos(c, "a"); val pe = pinPos(c, "b"); val mid = midPos(c)

                    // Leads
                    drawLine(strong, ps, pe, 5f)

                    val sel = c.id == selectedId.value
                    val body = if (sel) accent else strong
                    val bg = Color(0xFF0E1622)

                    val cx = mid.x; val cy = mid.y
                    // Body shapes use fixed axis-aligned offsets around the centre, so only the
                    // lead and pins follow the rotation.
                    when (c.type) {
                        "R" -> {
                            // Resistor: a 64×36 box centred on the midpoint, filled to hide the
                            // lead and then outlined.
                            drawRect(bg, Offset(cx - 32, cy - 18), Size(64f, 36f))
                            drawRect(body, Offset(cx - 32, cy - 18), Size(64f, 36f), style = Stroke(5f))
                        }
                        "L" -> {
                            drawRect(bg, Offset(cx - 33, cy - 14), Size(66f, 16f))
                            var bx = cx - 30f
                            // Three 20-wide arcs from 180° sweeping 180° clockwise draw the upper
                            // halves of loops side by side.
                            repeat(3) { drawArc(body, 180f, 180f, false, Offset(bx, cy - 13f), Size(20f, 26f), style = Stroke(4.5f)); bx += 20f }
                        }
                        "C" -> {
                            drawLine(body, Offset(cx - 10, cy - 22), Offset(cx - 10, cy + 22), 5f)
                            drawLine(body, Offset(cx + 10, cy - 22), Offset(cx + 10, cy + 22), 5f)
                        }
                        "switch" -> {
                            val sa = Offset(cx - 26, cy)
                            // An open switch raises its free end by 24 so the gap is visible.
                            val sb = if (c.closed) Offset(cx + 24, cy) else Offset(cx + 24, cy - 24)
                            drawLine(body, sa, sb, 5f)
                        }
                        "source" -> {
                            drawCircle(bg, 28f, mid)
                            // The source ring always uses the accent colour, so selection does not
                            // recolour it.
                            drawCircle(accent, 28f, mid, style = Stroke(5f))
                        }
                        "lamp" -> {
                            drawCircle(bg, 27f, mid)
                            drawCircle(body, 27f, mid, style = Stroke(5f))
                            drawLine(body, Offset(cx - 19, cy - 19), Offset(cx + 19, cy + 19), 4.5f)
                            drawLine(body, Offset(cx - 19, cy + 19), Offset(cx + 19, cy - 19), 4.5f)
                        }
                        "meter" -> {
                            // Meter rings have no background fill, so the lead stays visible
                            // through them.
                            drawCircle(Color(0xFFF3C969), 26f, mid, style = Stroke(5f))
                        }
                        "volt" -> {
                            drawCircle(Color(0xFF7EC8FF), 26f, mid, style = Stroke(5f))
                        }
                    }

                    // Pins
                    listOf("a", "b").forEach { sd ->
                        val p = pinPos(c, sd)
                        val pinKey = "${c.id}:$sd"
                        // The armed pin is drawn at full opacity, others at 0.6.
                        val pending = pendingPin.value == pinKey
                        drawCircle(Color(0xFF0E1622), 12f, p)
                        drawCircle(accent, 12f, p, style = Stroke(3.5f), alpha = if (pending) 1f else 0.6f)
                    }

                    // Strom- und Spannungspfeile mit Werten
                    val br = result.value?.branches?.firstOrNull { it.id == c.id }
                    if (br != null) {
                        val dx = pe.x - ps.x; val dy = pe.y - ps.y
                        // Unit vector along the lead, guarded against division by zero; its normal
                        // (-uy, ux) places the arrows beside the component.
                        val lenA = hypot(dx.toDouble(), dy.toDouble()).toFloat().coerceAtLeast(1f)
                        val ux = dx / lenA; val uy = dy / lenA
                        val nx = -uy; val ny = ux
                        // br.dir flips both arrows, so they point from pin a to pin b or the
                        // reverse.
                        val dirx = ux * br.dir; val diry = uy * br.dir
                        // Draws a 44-long shaft centred at `off` along the normal, with two
                        // 12-back, 7-sideways strokes forming the head at the forward end.
                        fun arrow(off: Float, color: Color) {
                            val px = mid.x + nx * off; val py = mid.y + ny * off
                            val tx = dirx * 22; val ty = diry * 22
                            drawLine(color, Offset(px - tx, py - ty), Offset(px + tx, py + ty), 5f)
                            drawLine(color, Offset(px + tx, py + ty), Offset(px + tx - dirx * 12 - nx * 7, py + ty - diry * 12 - ny * 7), 5f)
                            drawLine(color, Offset(px + tx, py + ty), Offset(px + tx - dirx * 12 + nx * 7, py + ty - diry * 12 + ny * 7), 5f)
                        }
                        // At rot 0 the normal is (0,1), so the blue current arrow sits 60 below
                        // the centre and the red voltage arrow 74 above it.
                        arrow(60f, Color(0xFF2F7BFF))
                        arrow(-74f, Color(0xFFEF4444))
                        drawContext.canvas.nativeCanvas.drawText("${fmt(br.imag)} A", mid.x + nx * 60 - 24, mid.y + ny * 60 + 30, iPaint)
                        drawContext.canvas.nativeCanvas.drawText("${fmt(br.vmag)} V", mid.x + nx * -74 - 24, mid.y + ny * -74 - 14, uPaint)
                    }

                    // Label
                    val u = TYPES[c.type]!!.second
                    // The prefix comes from label(c), not the numbered c.label. A source shows its
                    // value truncated to whole volts ("U 230V"), types with a unit show the
                    // formatted value ("R 20Ω"), and the rest show only the prefix.
                    drawContext.canvas.nativeCanvas.drawText("${label(c)}${if (c.type == "source") " ${c.value.toInt()}V" else if (u.isNotEmpty()) " ${fmt(c.value)}$u" else ""}", cx - 30, cy - PINR, textPaint)
                }
            }
        }

        // ── Dossier card ──
        result.value?.totals?.let { tot ->
            Surface(Modifier.fillMaxWidth(), color = Color(0xFF121B27)) {
                Column(Modifier.padding(12.dp)) {
                    Text("Resultat", color = teal, fontWeight = FontWeight.Bold)
                    Text(
                        "I_ges ${fmt(tot.itot)} A \u00b7 Z ${fmt(tot.zges)} \u03a9 \u00b7 cos\u03c6 ${fmt(tot.cosphi)} \u00b7 P ${fmt(tot.p)} W",
                        color = Color.White, fontSize = 13.sp
                    )
                    Button(
                        onClick = { saveDossier(comps, wires, result, frequency, message) },
                        modifier = Modifier.padding(top = 6.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = teal),
                    ) { Text("Ins Dossier speichern", color = Color(0xFF0E1622), fontSize = 13.sp) }
                }
            }
        }

        // ── Properties ──
        if (selectedId.value != null) {
            // The lookup can miss, for example when the selected component is gone, and then no
            // property bar is drawn.
            val c = comps.find { it.id == selectedId.value }
            if (c != null) {
                val unit = TYPES[c.type]!!.second
                Surface(Modifier.fillMaxWidth(), color = Color(0xFF172331)) {
                    Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        if (unit.isNotEmpty()) {
                            // Keyed by c.id so the field reloads when another component is
                            // selected; whole values show without ".0".
                            val valueText = remember(c.id) { mutableStateOf(if (c.value == c.value.toLong().toDouble()) c.value.toLong().toString() else c.value.toString()) }
                            OutlinedTextField(
                                value = valueText.value,
                                onValueChange = { v -> valueText.value = v; c.value = v.replace(',', '.').toDoubleOrNull() ?: c.value; result.value = null; simOn.value = false },
                                modifier = Modifier.width(120.dp),
                                label = { Text(unit) },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                singleLine = true,
                            )
                        } else if (c.type == "switch") {
                            Button(onClick = { c.closed = !c.closed; result.value = null; simOn.value = false }) { Text(if (c.closed) "zu" else "offen") }
                        } else {
                            // Types with no unit other than the switch have nothing to edit, so
                            // only their name from TYPES is shown.
                            Text(TYPES[c.type]!!.first, color = Color.White)
                        }
                        Spacer(Modifier.width(8.dp))
                        // Steps through 0, 90, 180 and 270, pivoting about pin a.
                        TextButton(onClick = { c.rot = (c.rot + 90) % 360; result.value = null; simOn.value = false }) { Text("Drehen", fontSize = 13.sp) }
                        Spacer(Modifier.weight(1f))
                        TextButton(onClick = { delComp(comps, junctions, wires, selectedId, result, simOn, c.id) }) { Text("L\u00f6schen", fontSize = 13.sp) }
                    }
                }
            }
        }

        // ── Palette ──
        val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Landscape shrinks the palette buttons and padding to leave more height for the canvas.
        val sz = (if (landscape) 40 else 50).dp
        Surface(Modifier.fillMaxWidth(), color = Color(0xFF121B27)) {
            Row(Modifier.padding(horizontal = 8.dp, vertical = if (landscape) 3.dp else 6.dp), verticalAlignment = Alignment.CenterVertically) {
                LazyRow(
                    Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    itemsIndexed(PALETTE) { _, type ->
                        PaletteSym(type, sz, onClick = { addComp(comps, counter, result, simOn, type) })
                    }
                }
                Spacer(Modifier.width(6.dp))
                OutlinedTextField(
                    value = frequency.value,
                    onValueChange = { frequency.value = it; result.value = null; simOn.value = false },
                    modifier = Modifier.width(74.dp),
                    label = { Text("Hz") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
            }

        }
    }
}

// ── Palette symbol via Canvas ──
@Composable
private fun PaletteSym(type: String, sz: Dp, onClick: () -> Unit) {
    val strong = Color(0xFFCDD8E6)
    val accent = Color(0xFF16D6B8)
    Box(
        Modifier
            .size(sz)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF1B2433))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Symbols are drawn inside a 7 dp inset, in coordinates relative to the button.
        Canvas(Modifier.fillMaxSize().padding(7.dp)) {
            val w = size.width; val h = size.height
            val cy = h / 2f
            val body = strong
            val s = 3.5f
            // Lead-in
            var lx = w * 0.28f
            drawLine(body, Offset(0f, cy), Offset(lx, cy), s)
            drawLine(body, Offset(w * 0.72f, cy), Offset(w, cy), s)
            when (type) {
                "R" -> drawRect(
                    body, topLeft = Offset(lx, cy - h * 0.18f),
                    size = Size(w * 0.44f, h * 0.36f), style = Stroke(s)
                )
                "L" -> {
                    // Each arc advances lx by its own width, so the three loops touch and end near
                    // 0.72w, where the right lead starts.
                    repeat(3) { drawArc(body, 180f, 180f, false, Offset(lx, cy - h * 0.12f), Size(w * 0.146f, h * 0.24f), style = Stroke(s)); lx += w * 0.146f }
                }
                "C" -> {
                    drawLine(body, Offset(w * 0.44f, cy - h * 0.22f), Offset(w * 0.44f, cy + h * 0.22f), s)
                    drawLine(body, Offset(w * 0.56f, cy - h * 0.22f), Offset(w * 0.56f, cy + h * 0.22f), s)
                }
                "source" -> drawCircle(accent, w * 0.22f, Offset(w / 2f, cy), style = Stroke(s))
                "lamp" -> {
                    val r = w * 0.20f; val d = r * 0.7f
                    drawCircle(body, r, Offset(w / 2f, cy), style = Stroke(s))
                    drawLine(body, Offset(w / 2f - d, cy - d), Offset(w / 2f + d, cy + d), s)
                    drawLine(body, Offset(w / 2f - d, cy + d), Offset(w / 2f + d, cy - d), s)
                }
                "switch" -> drawLine(body, Offset(lx, cy), Offset(w * 0.66f, cy - h * 0.28f), s)
                "volt" -> drawCircle(Color(0xFF7EC8FF), w * 0.22f, Offset(w / 2f, cy), style = Stroke(s))
                "meter" -> drawCircle(Color(0xFFF3C969), w * 0.22f, Offset(w / 2f, cy), style = Stroke(s))
            }
        }
        // A letter is overlaid at the centre of the ring symbols to tell source, ammeter and
        // voltmeter apart.
        when (type) {
            "source" -> Text("U", fontSize = 10.sp, color = accent, fontWeight = FontWeight.Bold)
            "meter" -> Text("A", fontSize = 10.sp, color = Color(0xFFF3C969), fontWeight = FontWeight.Bold)
            "volt" -> Text("V", fontSize = 10.sp, color = Color(0xFF7EC8FF), fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Per type: display name, unit, and default value for new components. An empty unit means the
 * property bar shows no value field.
 */
private val TYPES = mapOf(
    "source" to Triple("Quelle", "V", 230.0),
    "R" to Triple("Widerstand", "\u03a9", 20.0),
    "L" to Triple("Spule", "H", 0.1),
    "C" to Triple("Kondensator", "\u00b5F", 10.0),
    "lamp" to Triple("Lampe", "\u03a9", 100.0),
    "switch" to Triple("Schalter", "", 0.0),
    "meter" to Triple("Amperemeter", "", 0.0),
    "volt" to Triple("Voltmeter", "", 0.0),
)
/**
 * Order of the palette buttons.
 */
private val PALETTE = listOf(
    "source",
    "R",
    "L",
    "C",
    "lamp",
    "switch",
    "meter",
    "volt",
)

private fun paletteLabel(t: String): String = when (t) {
    "source" -> "Quelle U"
    "switch" -> "Schalter"
    "C" -> "Kond. C"
    "L" -> "Spule L"
    "R" -> "R"
    "lamp" -> "Lampe"
    "volt" -> "V-Meter"
    "meter" -> "A-Meter"
    else -> t
}

private fun endPos(comps: List<EtComp>, junctions: List<Junction>, key: String): Offset? {
    // Junction ids are tried first; any other key is taken as "compId:side". It returns null when
    // that component no longer exists.
    junctions.find { it.id == key }?.let { return Offset(it.x, it.y) }
    val parts = key.split(":")
    val c = comps.find { it.id == parts[0] } ?: return null
    return pinPos(c, parts[1])
}

private  fun addComp(
    comps: SnapshotStateList<EtComp>, counter: MutableState<Int>,
    result: MutableState<SolveResult?>, simOn: MutableState<Boolean>, type: String
) {
    // The id is the type plus the shared counter, e.g. "R3".
    counter.value++
    val ctid = type + counter.value
    val size = comps.size
    var label = ""
    // Numbers labels per type from the highest existing number: with R1 and R3 present the new
    // resistor is R4. Sources get no label.
    if (type != "source") {
        val prefix = if (type == "lamp") "La" else type
        var prefN = 0
        for (c in comps) if (c.type == type) prefN = maxOf(prefN, c.label.removePrefix(prefix).toIntOrNull() ?: 0)
        label = prefix + (prefN + 1)
    }
    val dv = TYPES[type]!!.third
    // Placed on a four-column grid from the current count. The fifth component (size 4) lands at
    // col 0, row 1, giving (120, 430). After deletions a new component can land on an existing
    // one.
    val col = size % 4; val row = size / 4
    comps.add(EtComp(ctid, type, dv, col * 200f + 120f, row * 230f + 200f, label))
    result.value = null; simOn.value = false
}

private  fun onPinTap(
    wires: SnapshotStateList<Pair<String, String>>, pendingPin: MutableState<String?>,
    result: MutableState<SolveResult?>, simOn: MutableState<Boolean>,
    c: EtComp, side: String,
) {
    // Three states: the first tap arms this pin, a second tap on it disarms, and a tap on a
    // different pin wires the armed end to it.
    val pinKey = "${c.id}:$side"
    val pin = pendingPin.value
    when {
        pin == null -> pendingPin.value = pinKey
        pin == pinKey -> pendingPin.value = null
        else -> {
            // The armed end may be a junction id, so this can also join a junction to a pin.
            wires.add(pin to pinKey)
            pendingPin.value = null
            result.value = null
            simOn.value = false
        }
    }
}

private  fun delComp(
    comps: SnapshotStateList<EtComp>, junctions: SnapshotStateList<Junction>,
    wires: SnapshotStateList<Pair<String, String>>, selectedId: MutableState<String?>,
    result: MutableState<SolveResult?>, simOn: MutableState<Boolean>,
    id: String
) {
    // Junctions bonded to one of the deleted pins are removed with it, and so are all wires
    // touching those pins or those junctions. The "$id:" prefix includes the colon so deleting R1
    // does not catch R12's pins.
    comps.removeAll { it.id == id }
    val orphanJns = junctions.filter { it.bond.startsWith("$id:") }.map { it.id }.toSet()
    junctions.removeAll { it.id in orphanJns }
    wires.removeAll { it.first.startsWith("$id:") || it.second.startsWith("$id:") ||
            it.first in orphanJns || it.second in orphanJns }
    selectedId.value = null
    result.value = null; simOn.value = false
}

private fun toggleSim(
    simOn: MutableState<Boolean>, comps: List<EtComp>, wires: List<Pair<String, String>>,
    junctions: List<Junction>, message: MutableState<String>,
    result: MutableState<SolveResult?>, frequency: MutableState<String>
) {
    // Stopping only clears the flag; starting always re-evaluates and runs only if the new result
    // is ok.
    if (simOn.value) { simOn.value = false; return }
    evaluate(comps, wires, junctions, message, result, frequency, simOn)
    if (result.value?.ok == true) simOn.value = true
}

// ── Save to Dossier ──
private  fun saveDossier(
    comps: SnapshotStateList<EtComp>, wires: List<Pair<String, String>>,
    result: MutableState<SolveResult?>, frequency: MutableState<String>,
    message: MutableState<String>
) {
    // Builds two question–answer notes per branch, one for its current and one for its voltage,
    // using the branch label and the rounded values.
    val notes = result.value?.branches?.flatMap { br -> listOf(
        mapOf("q" to "Wie gross ist der Strom durch ${br.label}?", "a" to "${fmt(br.imag)} A"),
        mapOf("q" to "Wie gross ist die Spannung an ${br.label}?", "a" to "${fmt(br.vmag)} V"),
    )} ?: emptyList()
    // Saves under the selected profession and year. On success the callback raises the "etBuilt"
    // stat, and either way it reports the outcome in the message line.
    EtDossier.save(SelectedProfession.profession, SelectedYear.year, comps, wires,
        frequency.value, result.value, notes) { ok ->
        if (ok) QuestRepository().bumpStat("etBuilt")
        message.value = if (ok) "\u2713 Im Dossier gespeichert (Profil \u2192 Dossier)." else "Speichern fehlgeschlagen."
    }
}
