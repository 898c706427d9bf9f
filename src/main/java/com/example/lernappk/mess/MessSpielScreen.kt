/*
 * Renders one measurement exercise. A generated task becomes a scene of source, components, meters
 * and terminals; the user wires terminals by tapping, turns meter dials and powers the circuit on
 * to have it evaluated. Data flows one way: aufgaben and taskIdx pick the task, the task yields
 * the scene and the routing grid, and wires, meterFns and powered feed evaluate, whose readings
 * and feedback the canvas and the panels show. Canvas drawing uses fixed world coordinates scaled
 * to the canvas width, and tap handling inverts the same translate-then-scale transform. Per-task
 * state is keyed on taskIdx, so it resets whenever the task changes.
 */
package com.example.lernappk.mess

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.lernappk.ui.theme.Teal
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Dial positions in degrees in screen coordinates, where y grows downward: -90 points up, 0 right,
 * 90 down, in 45-degree steps. The same list drives both the drawn marks in drawMeter and the tap
 * hit test, so changing an angle moves both. The ids are what meterFns stores and evaluate
 * receives. DIAL[0] is the fallback when a meter function id is not in the list.
 */
private val DIAL = listOf(
    Dial("off", "OFF", -90.0),
    Dial("vac", "V~", -45.0), Dial("vdc", "V=", 0.0),
    Dial("a_ac", "A~", 45.0), Dial("ma_ac", "mA~", 90.0),
    Dial("a_dc", "A=", 135.0), Dial("ma_dc", "mA=", 180.0),
    Dial("ohm", "\u03A9", 225.0)
)

// Farben
private val cWire = Color(0xFF16D6B8)
private val cBoxFill = Color(0xFF16344E)
private val cBoxStroke = Color(0xFF0C1A28)
private val cDisp = Color(0xFF0A1F14)
private val cDialOuter = Color(0xFF0C1A28)
private val cDialStroke = Color(0xFF24506E)
private val cDialInner = Color(0xFF12283B)
private val cSrcFill = Color(0xFF0E1622)
private val cSrcAc = Color(0xFF2F8F7F)
private val cSrcNone = Color(0xFF3A4654)
private val cR = Color(0xFFCAA15A)
private val cL = Color(0xFF9FC3E0)
private val cC = Color(0xFFDFE8F0)
/**
 * Fills the canvas background and also outlines terminals that have no jack, so those rings blend
 * into the background.
 */
private val cBg = Color(0xFF0B1320)
private val cSel = Color(0xFFF3C969)
private val cLabel = Color(0xFF9FB0BF)

/**
 * Draws text through the native canvas, so the surrounding DrawScope translate, scale and rotate
 * apply to it, and size is in world units. y is the text baseline, as with Android's
 * Canvas.drawText. A new Paint is built on every call. If mono and bold are both set, mono wins
 * because it is checked first.
 */
private fun DrawScope.dtext(
    s: String, x: Float, y: Float, size: Float, color: Color,
    align: Paint.Align = Paint.Align.CENTER,
    bold: Boolean = false, mono: Boolean = false
) {
    drawIntoCanvas { canvas ->
        val p = Paint().apply {
            this.color = color.toArgb()
            textSize = size
            textAlign = align
            isAntiAlias = true
            typeface = when {
                mono -> Typeface.MONOSPACE
                bold -> Typeface.DEFAULT_BOLD
                else -> Typeface.DEFAULT
            }
        }
        canvas.nativeCanvas.drawText(s, x, y, p)
    }
}

/**
 * Rounds to two decimals and uses a decimal comma, dropping the fraction when the rounded value is
 * whole. For example, 1.234 becomes 123.4, rounds to 123 and gives 1.23, shown as "1,23". 10.0
 * stays 10.0, passes the floor check and prints as "10". 0.5 gives "0,5".
 */
private fun fmt(v: Double): String {
    val r = Math.round(v * 100) / 100.0
    val s = if (r == floor(r)) r.toLong().toString() else r.toString()
    return s.replace('.', ',')
}

/**
 * Distance from point P to segment AB. P is projected onto the line, and the parameter t is
 * clamped to [0,1] so the nearest point stays on the segment. Example: A=(0,0), B=(10,0). For
 * P=(5,3), t=0.5, the nearest point is (5,0) and the distance is 3. For P=(15,4), t=1.5 is clamped
 * to 1, the nearest point is B and the distance is hypot(5,4)≈6.4. A zero-length segment falls
 * back to plain point distance.
 */
private fun distToSeg(px: Float, py: Float, ax: Float, ay: Float, bx: Float, by: Float): Double {
    val dx = bx - ax; val dy = by - ay
    val len2 = dx * dx + dy * dy
    if (len2 == 0f) return hypot((px - ax).toDouble(), (py - ay).toDouble())
    val t = (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0f, 1f)
    return hypot((px - (ax + dx * t)).toDouble(), (py - (ay + dy * t)).toDouble())
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessSpielScreen(navController: NavHostController, katId: String) {
    // Secondary text colour shared by hints, the task header and muted panel text.
    val dim = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f)
    val kat = getMessKategorie(katId)
    // Unknown category id: show only a top bar with back navigation and a message, and return
    // before any task state is created.
    if (kat == null) {
        Scaffold(
            topBar = {
                TopAppBar(title = { Text("Mess-Spiel") }, navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Text("\u2039", fontSize = 28.sp)
                    }
                })
            },
            containerColor = MaterialTheme.colorScheme.background
        ) { pad ->
            Box(Modifier.padding(pad).padding(20.dp), contentAlignment = Alignment.TopStart) {
                Text("Kategorie nicht gefunden.", color = dim)
            }
        }
        return
    }

    // The generated task list only grows. It starts with one task, and naechste appends more, so
    // going back revisits tasks that were already generated.
    var aufgaben by remember { mutableStateOf(listOf(kat.gen())) }
    var taskIdx by remember { mutableStateOf(0) }
    val task = aufgaben[taskIdx]
    // The scene is rebuilt only when the task changes. The obstacle grid used by gridRoute is
    // rebuilt only when the scene changes.
    val scene = remember(task) { buildScene(task) }
    val BLOCKED = remember(scene) { buildBlocked(sceneObstacles(scene)) }
    // The meter count sizes meterFns. Every meter starts at "off".
    val nMeters = scene.meters.size

    // bei neuer Aufgabe alles zurueck: keyed on taskIdx, so the new scene never sees the old
    // task's wires or dials.
    var wires by remember(taskIdx) { mutableStateOf(listOf<Pair<String, String>>()) }
    var meterFns by remember(taskIdx) { mutableStateOf(List(nMeters) { "off" }) }
    var sel by remember(taskIdx) { mutableStateOf<String?>(null) }
    var powered by remember(taskIdx) { mutableStateOf(false) }
    // Not keyed on taskIdx, so the explanation panel stays open or closed across tasks.
    var showWhy by remember { mutableStateOf(false) }
    // Holds the chosen diagnosis option index. Null means not answered yet.
    var diagSel by remember(taskIdx) { mutableStateOf<Int?>(null) }
    // Zoom and pan reset with each task, so a new task starts unzoomed at the origin.
    var zoom by remember(taskIdx) { mutableStateOf(1f) }
    var pan by remember(taskIdx) { mutableStateOf(Offset.Zero) }

    // Lets the top bar hide and reappear as the content column scrolls, through the nestedScroll
    // modifier on the Scaffold.
    val topBarBehavior = TopAppBarDefaults.enterAlwaysScrollBehavior()

    // Evaluation runs only while powered. Any change to wires or dial settings recomputes it,
    // including deleting a wire, which does not switch power off. Null hides both the readings and
    // the evaluation panel.
    val result = remember(powered, task, wires, meterFns) {
        if (powered) evaluate(task, scene, wires, meterFns) else null
    }
    // Each route is a point list produced by gridRoute around the obstacle grid. Routes share
    // indices with wires, and both the drawing loop and the wire hit test rely on that.
    val wireRoutes = remember(wires, BLOCKED, scene) {
        wires.map { (from, to) ->
            val a = scene.terms[from]!!; val b = scene.terms[to]!!
            gridRoute(a.x, a.y, b.x, b.y, BLOCKED)
        }
    }

    // Wire-Farben: Leitungen am L1- bzw. N-Netz werden eingefaerbt
    val wireColors = remember(wires, scene) {
        // Union-find over terminal ids. Every terminal starts as its own root, and each wire
        // merges the sets of its two ends. The result is one entry per wire, in wire order.
        val parent = HashMap<String, String>()
        for (k in scene.terms.keys) parent[k] = k
        // Finds the root with path halving. Each step points the node at its grandparent, which
        // shortens later lookups.
        fun find(x: String): String {
            var cur = x
            while (parent[cur] != cur) {
                parent[cur] = parent[parent[cur]]!!
                cur = parent[cur]!!
            }
            return cur
        }
        for ((from, to) in wires) {
            // Wires whose ends are not scene terminals are left out of the union.
            if (parent.containsKey(from) && parent.containsKey(to)) {
                parent[find(from)] = find(to)
            }
        }
        // Roots of the nets that contain terminal L1 and terminal N. A placeholder is used when
        // the terminal does not exist. If L1 and N end up in one net, the L1 branch of the when
        // wins.
        val RL = if (parent.containsKey("L1")) find("L1") else "__l"
        val RN = if (parent.containsKey("N")) find("N") else "__n"
        wires.map { w ->
            val r = find(w.first)
            when (r) { RL -> Color(0xFFD23B3B); RN -> Color(0xFF3A6EA5); else -> cWire }
        }
    }

    // Klemme angetippt: erste Klemme merken, zweite verbindet (doppelte Leitungen werden ignoriert)
    fun tapTerm(id: String) {
        // Any terminal tap switches power off, so a result is never shown for wiring that is still
        // being edited.
        powered = false
        val s = sel
        if (s == null) {
            sel = id
            return
        }
        // Tapping the selected terminal again cancels the selection.
        if (s == id) {
            sel = null
            return
        }
        // A wire that already exists in either direction is not added twice. For example, after
        // A→B, tapping B and then A only clears the selection.
        if (wires.any { (it.first == s && it.second == id) || (it.first == id && it.second == s) }) {
            sel = null
            return
        }
        wires = wires + (s to id)
        sel = null
    }

    // naechste Aufgabe; am Ende der Liste wird eine neue erzeugt
    fun naechste() {
        // Moves forward through tasks already generated. At the end, a new task is generated and
        // appended, and the index moves to it: with 3 tasks and index 2, a fourth is appended and
        // the index becomes 3.
        taskIdx = if (taskIdx + 1 < aufgaben.size) {
            taskIdx + 1
        } else {
            aufgaben = aufgaben + kat.gen()
            aufgaben.size - 1
        }
    }

    Scaffold(
        modifier = Modifier.nestedScroll(topBarBehavior.nestedScrollConnection),
        topBar = {
            TopAppBar(title = {
                Text(kat.titel, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }, navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) {
                    Text(text = "\u2039", color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 28.sp)
                }
            }, colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.background,
                titleContentColor = MaterialTheme.colorScheme.onBackground
            ), scrollBehavior = topBarBehavior)
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // -------- Nav-Buttons (Weiter/Zurueck) --------
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Disabled on the first task. Going back keeps the generated list but resets that
                // task's wiring, because per-task state is keyed on taskIdx.
                OutlinedButton(
                    onClick = { if (taskIdx > 0) taskIdx-- },
                    enabled = taskIdx > 0,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
                ) { Text("\u2039 Zur\u00fcck") }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The task number is 1-based. The symbol is repeated schwierigkeit times as a
                    // difficulty marker.
                    Text("Aufgabe ${taskIdx + 1} \u00b7 ${"\u2605".repeat(task.schwierigkeit)}",
                        color = dim, fontSize = 10.5.sp)
                    Text(task.titel, color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                OutlinedButton(
                    onClick = { naechste() },
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
                ) { Text("Weiter \u203a") }
            }

            // -------- Aufgabenkarte --------
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.surface
            ) {
                Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
                    Text(task.beschreibung,
                        color = MaterialTheme.colorScheme.onSurface, fontSize = 12.5.sp,
                        lineHeight = 16.sp)
                    Spacer(Modifier.height(3.dp))
                    // Reminds the user how to interact: terminal to terminal makes a wire, and two
                    // fingers zoom.
                    Text(
                        "\uD83C\uDFAF ${task.frage}  \u00b7  Klemme\u2192Klemme = Leitung " +
                        "\u00b7 2 Finger = Zoom",
                        color = Teal, fontSize = 11.sp, lineHeight = 14.sp
                    )
                }
            }
            Spacer(Modifier.height(8.dp))

            // -------- Canvas-Stage --------
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(MESS_VW / MESS_VH)
                    .clip(RoundedCornerShape(14.dp))
                    .background(cBg)
                    .pointerInput(taskIdx) {
                        // Zoom (Pinch)
                        detectTransformGestures { _, panChange, zoomChange, _ ->
                            zoom = (zoom * zoomChange).coerceIn(1f, 3f)
                            // Zoom is clamped to 1..3. Near 1, pan is forced back to zero so the
                            // unzoomed view cannot drift. Pan is not otherwise limited.
                            pan = if (zoom <= 1.01f) {
                                Offset.Zero
                            } else {
                                Offset(pan.x + panChange.x, pan.y + panChange.y)
                            }
                        }
                    }
                    .pointerInput(task, wires, meterFns, sel, powered, zoom, pan) {
                        // Restarted whenever one of these keys changes, so the handler sees the
                        // current scene, wireRoutes and selection. Taps are converted to world
                        // coordinates by undoing translate(pan) and then scale(zoom*s). For
                        // example, with s=2, zoom=1.5 and pan.x=30, a tap at x=330 maps to
                        // (330-30)/3=100.
                        detectTapGestures(onTap = { tap ->
                            // Konvertiere Tap-Koordinaten in Welt-Koordinaten
                            val s = size.width / MESS_VW
                            val worldX = (tap.x - pan.x) / (zoom * s)
                            val worldY = (tap.y - pan.y) / (zoom * s)
                            val hitR = 25f

                            // Drehregler-Position?
                            for (mi in scene.meters.indices) {
                                // Checked first, so a tap near a dial mark changes that meter's
                                // function even if a terminal or wire lies within reach. A mark
                                // sits 48 world units from the dial centre (cx, cy+8), matching
                                // drawMeter, and counts as hit within 12 units. For example, angle
                                // 0 gives the mark at (cx+48, cy+8).
                                val m = scene.meters[mi]
                                for (p in DIAL) {
                                    val a = p.ang * PI / 180.0
                                    val px = m.cx + 48.0 * cos(a)
                                    val py = m.cy + 8.0 + 48.0 * sin(a)
                                    if (hypot(worldX - px, worldY - py) <= 12.0) {
                                        meterFns = meterFns.mapIndexed { idx, f -> if (idx == mi) p.id else f }
                                        return@detectTapGestures
                                    }
                                }
                            }

                            // Klemme?
                            val hit = scene.terms.entries.firstOrNull { (_, t) ->
                                hypot((worldX - t.x).toDouble(), (worldY - t.y).toDouble()) <= hitR
                            }
                            if (hit != null) {
                                // Terminals come second, with a 25-unit radius. The first terminal
                                // in map order within reach wins.
                                tapTerm(hit.key)
                                return@detectTapGestures
                            }

                            // Leitung?
                            for (i in wires.indices) {
                                // Wires come last. A tap within 10 units of any segment of a route
                                // deletes that wire. Only the first matching wire is removed,
                                // because of the break, and any pending terminal selection is
                                // cleared.
                                val wr = wireRoutes[i]
                                var hitWire = false
                                for (k in 1 until wr.size) {
                                    val p1 = wr[k - 1]; val p2 = wr[k]
                                    if (distToSeg(worldX, worldY, p1.first, p1.second, p2.first, p2.second) <= 10.0) {
                                        hitWire = true; break
                                    }
                                }
                                if (hitWire) {
                                    wires = wires.filterIndexed { idx, _ -> idx != i }
                                    sel = null; break
                                }
                            }
                        })
                    }
            ) {
                // Scale factor from world units to pixels. Because the canvas aspect ratio is
                // MESS_VW/MESS_VH, one factor fits both width and height. The transform order here
                // must stay in sync with the tap inversion above.
                val s = size.width / MESS_VW
                translate(pan.x, pan.y) {
                    scale(zoom * s, s * zoom, Offset.Zero) {
                        // ------ Leitungen ------
                        for (wi in wireRoutes.indices) {
                            val wr = wireRoutes[wi]
                            // Falls back to the default wire colour if the colour list is shorter
                            // than the route list.
                            val wc = wireColors.getOrElse(wi) { cWire }
                            for (k in 1 until wr.size) {
                                val a = wr[k - 1]; val b = wr[k]
                                drawLine(wc, Offset(a.first, a.second),
                                    Offset(b.first, b.second), strokeWidth = 4f,
                                    cap = StrokeCap.Round)
                            }
                        }

                        // ------ Quelle ------
                        val srcCol = if (task.quelle.typ == "NONE") cSrcNone else cSrcAc
                        drawRoundRect(cSrcFill, Offset(52f, 170f),
                            Size(56f, 140f), CornerRadius(10f, 10f))
                        drawRoundRect(
                            srcCol,
                            Offset(52f, 170f), Size(56f, 140f), CornerRadius(10f, 10f),
                            style = Stroke(width = 2f)
                        )
                        val srcText = if (task.quelle.typ == "NONE") "Quelle AUS"
                        else "${task.quelle.u.toInt()} V ${if (task.quelle.typ == "AC") "~" else "="}"
                        // The label is turned -90 degrees about its own anchor so it reads along
                        // the tall source box.
                        rotate(-90f, pivot = Offset(80f, 245f)) {
                            dtext(srcText, 80f, 245f, 15f,
                                Color(0xFFEAF2F0), bold = true)
                        }
                        // Two short stubs on the right edge of the source box at y 205 and y 290.
                        drawLine(Color(0xFF274A41), Offset(108f, 205f), Offset(116f, 205f), strokeWidth = 3f)
                        drawLine(Color(0xFF274A41), Offset(108f, 290f), Offset(116f, 290f), strokeWidth = 3f)

                        // ------ Bauteile ------
                        for (c in scene.comps) {
                            // Every component gets leads from cx-70 to cx-24 and from cx+24 to
                            // cx+70 at y=410, so the body fills the 48-unit gap between them. A
                            // type other than R, L or C draws only the leads.
                            drawLine(cWire, Offset(c.cx - 70f, 410f), Offset(c.cx - 24f, 410f), strokeWidth = 3f)
                            when (c.typ) {
                                "R" -> {
                                    drawRoundRect(cSrcFill, Offset(c.cx - 24f, 396f), Size(48f, 28f), CornerRadius(5f, 5f))
                                    drawRoundRect(cR, Offset(c.cx - 24f, 396f), Size(48f, 28f), CornerRadius(5f, 5f), style = Stroke(width = 3f))
                                }
                                "L" -> {
                                    // Three 16-unit half-circle arcs side by side from cx-24 span
                                    // exactly the 48-unit body gap.
                                    for (i in 0 until 3) {
                                        drawArc(cL, startAngle = 180f, sweepAngle = -180f,
                                            useCenter = false,
                                            topLeft = Offset(c.cx - 24f + i * 16f, 402f),
                                            size = Size(16f, 16f), style = Stroke(width = 3f))
                                    }
                                }
                                "C" -> {
                                    drawLine(cC, Offset(c.cx - 6f, 398f), Offset(c.cx - 6f, 422f), strokeWidth = 4f)
                                    drawLine(cC, Offset(c.cx + 6f, 398f), Offset(c.cx + 6f, 422f), strokeWidth = 4f)
                                }
                            }
                            drawLine(cWire, Offset(c.cx + 24f, 410f), Offset(c.cx + 70f, 410f), strokeWidth = 3f)
                            // An empty unit falls back to the resistance symbol for R and to
                            // nothing for other types.
                            val u = c.einheit.ifEmpty { if (c.typ == "R") "\u03A9" else "" }
                            dtext("${c.ref} = ${fmt(c.wert)} $u", c.cx, 446f, 13f, Color(0xFFEAF2F0), bold = true)
                        }

                        // ------ Messgeraete ------
                        for (i in scene.meters.indices) {
                            val m = scene.meters[i]
                            // Falls back to "off" if meterFns is shorter than the meter list.
                            // Readings are matched to meters by index and are null while
                            // unpowered.
                            val ds = meterFns.getOrElse(i) { "off" }
                            val res = result?.readings?.getOrNull(i)
                            drawMeter(m.cx, m.cy, ds, res)
                        }

                        // ------ Klemmen ------
                        for ((tid, t) in scene.terms) {
                            // An explicit terminal colour wins. Otherwise jack names "red" and
                            // "black" pick fixed colours, and any other terminal is coloured by
                            // whether it belongs to the source.
                            val col = if (t.col != null) Color(t.col)
                            else when (t.jack) {
                                "red" -> Color(0xFFC0392B)
                                "black" -> Color(0xFF111111)
                                else -> if (t.src) Color(0xFF1B2740) else cWire
                            }
                            // The pending first terminal gets an outer ring of radius 13 around
                            // the normal 8-radius dot.
                            if (sel == tid) {
                                drawCircle(cSel, 13f, Offset(t.x, t.y), style = Stroke(width = 2.5f))
                            }
                            drawCircle(col, 8f, Offset(t.x, t.y))
                            drawCircle(if (t.jack != null) cBoxStroke else cBg, 8f, Offset(t.x, t.y), style = Stroke(width = 2f))
                            if (t.label.isNotEmpty()) {
                                // Source terminal labels sit above the dot and all others below
                                // it.
                                dtext(t.label, t.x, if (t.src) t.y - 13f else t.y + 22f,
                                    10f, cLabel, bold = true)
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))

            // -------- Schalt-Buttons --------
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Toggles power without changing wiring. Turning it on triggers evaluate through
                // the result key.
                Button(
                    onClick = { powered = !powered },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (powered) Teal else MaterialTheme.colorScheme.surface,
                        contentColor = if (powered) Color(0xFF04221D) else MaterialTheme.colorScheme.onSurface
                    )
                ) { Text(if (powered) "\u25cf Eingeschaltet \u2014 Aus" else "\u25cb Einschalten",
                    fontWeight = FontWeight.Bold) }
                OutlinedButton(
                    onClick = { naechste() }
                ) { Text("Naechste Aufgabe") }
            }

            // The hint text follows whether a first terminal is currently selected.
            Text(
                if (sel != null) "Klemme gew\u00e4hlt \u2014 jetzt die Ziel-Klemme tippen (oder dieselbe nochmal = abbrechen)."
                else "Klemme \u2192 Klemme tippen = Leitung. Eine Leitung tippen = nur diese l\u00f6schen.",
                modifier = Modifier.padding(vertical = 8.dp).fillMaxWidth(),
                color = dim, fontSize = 12.sp
            )

            // -------- Auswertung --------
            if (result != null) {
                // Any feedback entry marked bad tints the panel and changes its heading.
                val hasBad = result.fb.any { it.bad }
                val bg = Color(if (hasBad) 0x12FF5D6C else 0x1016D6B8)
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = bg
                ) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        Text(if (hasBad) "\u26a0 Da ist was passiert" else "\u2713 Auswertung",
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onSurface)
                        Spacer(Modifier.height(6.dp))
                        // If evaluation returns no feedback, a hint about the next steps is shown
                        // instead.
                        if (result.fb.isEmpty()) {
                            Text("Verdrahte die Schaltung, stell die Drehregler ein und schalte ein.",
                                color = dim,
                                fontSize = 13.sp)
                        }
                        result.fb.forEach { fb ->
                            Text("\u2022 ${fb.text}",
                                modifier = Modifier.padding(vertical = 2.dp),
                                color = if (fb.bad) Color(0xFFFF8E8E) else
                                    if (fb.good) Teal else MaterialTheme.colorScheme.onSurface,
                                fontSize = 13.5.sp)
                        }
                    }
                }
            }

            // -------- Fehlersuche --------
            val diag = task.diagnose
            // The diagnosis quiz appears only for fault tasks that have diagnosis data, and only
            // while powered. Switching off hides it, but the choice survives until the task
            // changes.
            if (task.istFehler && diag != null && powered) {
                Spacer(Modifier.height(12.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = Color(0x0D16D6B8),
                    border = BorderStroke(1.dp, Teal)
                ) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        Text("\uD83D\uDD0D Diagnose", fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onSurface)
                        Text(task.frage,
                            modifier = Modifier.padding(top = 2.dp, bottom = 10.dp),
                            color = dim, fontSize = 13.sp)
                        for (i in diag.optionen.indices) {
                            // Copied to a local so the null check and comparisons use one stable
                            // value.
                            val picked = diagSel
                            val selOpt = picked == i
                            val isRichtig = i == diag.richtig
                            val answered = picked != null
                            // After an answer, the correct option is always highlighted, and a
                            // wrong pick is also marked. Before an answer, every option looks
                            // neutral.
                            val optBg = if (answered && isRichtig) Color(0x2E16D6B8)
                                else if (answered && selOpt) Color(0x24FF5D6C)
                                else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f)
                            val optBorder = if (answered && isRichtig) Teal
                                else if (answered && selOpt) Color(0xFFFF5D6C)
                                else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)
                            // Clicking is enabled only until the first answer, so each task allows
                            // one pick.
                            val tapMod = if (diagSel == null) Modifier.clickable { diagSel = i } else Modifier
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 4.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(optBg)
                                    .border(1.dp, optBorder, RoundedCornerShape(10.dp))
                                    .then(tapMod)
                                    .padding(horizontal = 12.dp, vertical = 10.dp)
                            ) {
                                Text(
                                    (if (answered && isRichtig) "\u2713 " else
                                     if (answered && selOpt) "\u2715 " else "") + diag.optionen[i],
                                    color = MaterialTheme.colorScheme.onSurface,
                                    fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                        // After a pick, the task's solution text is shown, prefixed by whether the
                        // pick matched the correct index.
                        val picked = diagSel
                        if (picked != null) {
                            val richtig = picked == diag.richtig
                            Text(
                                (if (richtig) "Richtig erkannt! " else "Nicht ganz. ") + task.loesung,
                                modifier = Modifier.padding(top = 10.dp),
                                color = if (richtig) Teal else MaterialTheme.colorScheme.onSurface,
                                fontSize = 13.5.sp
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))

            // -------- Warum-Panel --------
            TextButton(onClick = { showWhy = !showWhy },
                contentPadding = PaddingValues(0.dp)) {
                Text("${if (showWhy) "\u25be" else "\u25b8"} Warum Serie, warum parallel? Amperemeter & Voltmeter erkl\u00e4rt",
                    color = MaterialTheme.colorScheme.onBackground, fontSize = 12.5.sp,
                    fontWeight = FontWeight.Bold)
            }
            if (showWhy) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = MaterialTheme.colorScheme.surface
                ) {
                    Column(modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Amperemeter (A) \u2192 misst Strom \u2192 in Serie. Der Strom muss DURCH das Ger\u00e4t fliessen; es ist sehr niederohmig (~0 \u03A9) \u2014 nie parallel/direkt an die Quelle (Kurzschluss).",
                            color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                        Text("Voltmeter (V) \u2192 misst Spannung \u2192 parallel. Spannung ist der Unterschied zwischen zwei Punkten; es ist sehr hochohmig (~\u221E \u03A9) \u2014 nie in Serie (sonst \u2248 0).",
                            color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Draws one meter at (cx, cy) in world units. The 188-unit case spans cy-92 to cy+96, and three
 * jack stubs at x offsets -56, 0 and 56 hang below it from cy+96 to cy+112. The dial is centred at
 * (cx, cy+8). Its pointer is 30 units long, and the marks sit at radius 48, the same radius the
 * tap handler tests. An unknown function id draws the pointer at DIAL[0]'s angle.
 */
private fun DrawScope.drawMeter(cx: Float, cy: Float, func: String, reading: MReading?) {
    // Anschluesse
    for (xo in intArrayOf(-56, 0, 56)) {
        val jx = cx + xo
        drawLine(cBoxStroke, Offset(jx, cy + 96f), Offset(jx, cy + 112f), strokeWidth = 4f)
    }
    // Gehaeuse
    drawRoundRect(cBoxFill, Offset(cx - 78f, cy - 92f), Size(156f, 188f), CornerRadius(16f, 16f))
    drawRoundRect(cBoxStroke, Offset(cx - 78f, cy - 92f), Size(156f, 188f), CornerRadius(16f, 16f), style = Stroke(width = 3f))
    // Display
    drawRoundRect(cDisp, Offset(cx - 64f, cy - 80f), Size(128f, 40f), CornerRadius(6f, 6f))
    // Without a reading a placeholder is shown. The text is right-aligned at cx+56 so values of
    // different length end at the same edge.
    val txt = reading?.txt ?: "\u2014"
    dtext(txt, cx + 56f, cy - 52f, 22f, dispColor(reading), Paint.Align.RIGHT, bold = true, mono = true)
    // The second line is drawn only when a reading exists and its sub text is non-empty, which is
    // what makes the !! reach a non-null reading.
    if (!reading?.sub.isNullOrEmpty()) {
        dtext(reading!!.sub, cx + 56f, cy - 36f, 9f, cLabel, Paint.Align.RIGHT)
    }
    // Drehregler
    drawCircle(cDialOuter, 36f, Offset(cx, cy + 8f))
    drawCircle(cDialStroke, 36f, Offset(cx, cy + 8f), style = Stroke(width = 2f))
    drawCircle(cDialInner, 13f, Offset(cx, cy + 8f))
    drawCircle(cDialStroke, 13f, Offset(cx, cy + 8f), style = Stroke(width = 2f))
    val da = ((DIAL.find { it.id == func } ?: DIAL[0]).ang) * PI / 180.0
    drawLine(cWire, Offset(cx, cy + 8f),
        Offset((cx + 30.0 * cos(da)).toFloat(), (cy + 8f + 30.0 * sin(da)).toFloat()),
        strokeWidth = 4f, cap = StrokeCap.Round)

    // Positionsmarken
    for (p in DIAL) {
        val a = p.ang * PI / 180.0
        val px = (cx + 48.0 * cos(a)).toFloat()
        val py = (cy + 8f + 48.0 * sin(a)).toFloat()
        val isSel = p.id == func
        // The active position gets a filled circle, and its label switches to a dark colour for
        // contrast.
        if (isSel) drawCircle(cWire, 11f, Offset(px, py))
        dtext(p.label, px, py + 3.5f, 10f,
            if (isSel) Color(0xFF04221D) else Color(0xFFCCEEEE),
            bold = true)
    }
}

/**
 * Display colour priority is fault first, then warn, then ok. No reading and a reading with none
 * of the flags share the same dim colour.
 */
private fun dispColor(r: MReading?): Color = when {
    r == null -> Color(0xFF3A5A47)
    r.fault -> Color(0xFFFF6B6B)
    r.warn -> Color(0xFFF3C969)
    r.ok -> Color(0xFF7CFFB0)
    else -> Color(0xFF3A5A47)
}
