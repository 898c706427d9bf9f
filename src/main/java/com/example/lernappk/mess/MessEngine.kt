/*
 * Lays out a multimeter exercise in a fixed 880×470 space, routes wires around its parts on a
 * 10-unit grid, and turns the learner's wiring and meter settings into readings and feedback.
 * buildScene places meters, source and parts and names their terminals. sceneObstacles derives
 * boxes from that scene, and buildBlocked turns them into the blocked-cell mask that gridRoute
 * searches. evaluate takes the same scene, wires given as terminal-key pairs and one function
 * string per meter, builds a solver netlist through NodeMap and solveCircuit, and maps results,
 * error texts and mode mismatches onto MReading and MFb values. The terminal keys such as "m0_com"
 * or "c1_b" tie these together, so names set in buildScene must match the lookups in evaluate.
 */
package com.example.lernappk.mess

import com.example.lernappk.et.SolverComp
import com.example.lernappk.et.solveCircuit
import java.util.PriorityQueue

// ══════════════════════════════════════════════════════════════════
// Messtechnik-Assistent — reine Logik im 880x470-Koordinatenraum.
// Auswertung über den Kirchhoff-Solver.
// ══════════════════════════════════════════════════════════════════

internal const val MESS_VW = 880f
internal const val MESS_VH = 470f
private const val GRID = 10
/**
 * The grid has GW = 88 columns and GH = 47 rows, and every cell index below is gy*GW+gx.
 */
private val GW = Math.round(MESS_VW / GRID)
private val GH = Math.round(MESS_VH / GRID)
/**
 * Rounds to two decimals, drops a zero fraction and uses a decimal comma: 1.256 gives 125.6,
 * rounded to 126, so "1,26", while 3.0 gives "3".
 */
private fun nf(v: Double): String {
    val r = Math.round(v * 100) / 100.0
    return (if (r == Math.floor(r)) r.toLong().toString() else r.toString()).replace('.', ',')
}

fun buildScene(a: MessAufgabe): MScene {
    val n = a.geraete
    // With two or more devices only two meters are placed, at x 300 and 660, so a count above two
    // adds no meter.
    val meters = if (n >= 2) listOf(MMeter(300f, 110f), MMeter(660f, 110f))
    else listOf(MMeter(480f, 110f))
    val my = 222f
    val terms = HashMap<String, MTerm>()
    // Each meter's A, COM and V terminals sit 56 units left of, on, and 56 units right of its
    // centre at y 222.
    meters.forEachIndexed { i, m ->
        terms["m${i}_a"] = MTerm(m.cx - 56f, my, "A", "red")
        terms["m${i}_com"] = MTerm(m.cx, my, "COM", "black")
        terms["m${i}_v"] = MTerm(m.cx + 56f, my, "V\u03A9", "red")
    }
    terms["L1"] = MTerm(116f, 205f, "L", src = true, col = 0xFFD23B3B)
    terms["N"] = MTerm(116f, 290f, "N", src = true, col = 0xFF3A6EA5)
    // Only the first two parts are placed. A single part is centred at x 480, two go to 360 and
    // 640, and each gets terminals 70 units to either side.
    val comps = a.bauteile.take(2).mapIndexed { i, b ->
        val cx = if (a.bauteile.size >= 2) (if (i == 0) 360f else 640f) else 480f
        val cy = 410f
        val atKey = "c${i}_a"
        val btKey = "c${i}_b"
        terms[atKey] = MTerm(cx - 70f, cy)
        terms[btKey] = MTerm(cx + 70f, cy)
        MComp(b.ref, b.typ, b.wert, b.einheit, i, cx, atKey, btKey, b.fehler, b.fehlerWert)
    }
    return MScene(meters, comps, terms)
}

fun sceneObstacles(s: MScene): List<MObst> {
    val o = mutableListOf<MObst>()
    s.meters.forEach { m ->
        o += MObst(m.cx - 94f, m.cx + 94f, m.cy - 100f, 206f)
        // The terminal band from y 206 to 236 is blocked in four pieces that leave 18-unit gaps
        // centred on the A, COM and V terminals, so a route reaches a terminal only through its
        // gap.
        o += MObst(m.cx - 94f, m.cx - 56f - 9f, 206f, 236f)
        o += MObst(m.cx - 56f + 9f, m.cx - 9f, 206f, 236f)
        o += MObst(m.cx + 9f, m.cx + 56f - 9f, 206f, 236f)
        o += MObst(m.cx + 56f + 9f, m.cx + 94f, 206f, 236f)
    }
    // Box just left of the L1 and N terminals at x 116.
    o += MObst(48f, 112f, 168f, 312f)
    // Part boxes end at ±66, so the terminals at ±70 stay outside them.
    s.comps.forEach { c -> o += MObst(c.cx - 66f, c.cx + 66f, 390f, 430f) }
    return o
}

// ── Manhattan-Router (Dijkstra mit Knickstrafe) ──
fun buildBlocked(obs: List<MObst>): BooleanArray {
    val b = BooleanArray(GW * GH)
    for (gy in 0 until GH) for (gx in 0 until GW) {
        val px = gx * GRID + GRID / 2f; val py = gy * GRID + GRID / 2f
        // A cell is blocked when its centre (gx*10+5, gy*10+5) lies strictly inside a box, so a
        // centre exactly on an edge stays free.
        if (obs.any { px > it.x0 && px < it.x1 && py > it.y0 && py < it.y1 }) b[gy * GW + gx] = true
    }
    return b
}

private fun clampCell(v: Int, max: Int) = maxOf(0, minOf(max - 1, v))

fun gridRoute(ax0: Float, ay0: Float, bx0: Float, by0: Float, blk: BooleanArray): List<Pair<Float, Float>> {
    // Endpoints snap to round(coordinate/10), clamped into the grid.
    val sx = clampCell(Math.round(ax0 / GRID), GW); val sy = clampCell(Math.round(ay0 / GRID), GH)
    val gx = clampCell(Math.round(bx0 / GRID), GW); val gy = clampCell(Math.round(by0 / GRID), GH)
    val b = blk.copyOf()
    // Works on a copy and frees the start and goal cells, so an endpoint inside a box is still
    // reachable and the shared mask stays unchanged.
    b[sy * GW + sx] = false; b[gy * GW + gx] = false
    val dx = intArrayOf(0, 0, -1, 1); val dy = intArrayOf(-1, 1, 0, 0)
    // The search state is cell*4+direction (0 up, 1 down, 2 left, 3 right), so one cell reached
    // heading two ways is two states and a turn can be priced.
    val TURN = 4; val total = GW * GH * 4
    val dist = IntArray(total) { Int.MAX_VALUE }
    val from = IntArray(total) { -1 }
    // PriorityQueue<IntArray> nach erstem Element sortiert
    val pq = PriorityQueue<IntArray>(compareBy { it[0] })
    val sc = sy * GW + sx; val tc = gy * GW + gx
    // The start is seeded in all four directions at cost 0, so the first step never pays a turn.
    // Their from entries stay -1, which ends the backtracking below.
    for (d in 0 until 4) { dist[sc * 4 + d] = 0; pq.add(intArrayOf(0, sc, d)) }
    var targetState = -1
    while (pq.isNotEmpty()) {
        val cur = pq.poll() ?: break
        val curDist = cur[0]; val c = cur[1]; val d = cur[2]; val ci = c * 4 + d
        // Queue entries costlier than the recorded distance are stale and skipped instead of
        // removed.
        if (curDist > dist[ci]) continue
        if (c == tc) { targetState = ci; break }
        val curX = c % GW; val curY = c / GW
        for (k in 0 until 4) {
            val nx = curX + dx[k]; val ny = curY + dy[k]
            if (nx < 0 || ny < 0 || nx >= GW || ny >= GH) continue
            val nc = ny * GW + nx
            if (b[nc]) continue
            // Each step costs 1, plus TURN 4 on a change of direction, so a route with one bend
            // fewer wins whenever it is fewer than four cells longer.
            val nd = curDist + 1 + if (k == d) 0 else TURN
            val ni = nc * 4 + k
            if (nd < dist[ni]) { dist[ni] = nd; from[ni] = ci; pq.add(intArrayOf(nd, nc, k)) }
        }
    }
    // If the goal cannot be reached, the route goes vertical, horizontal, vertical through the
    // middle height and ignores the boxes.
    if (targetState < 0) {
        val ym = (ay0 + by0) / 2f
        return listOf(ax0 to ay0, ax0 to ym, bx0 to ym, bx0 to by0)
    }
    val path = mutableListOf<Pair<Float, Float>>()
    var ti = targetState
    // Follows from back from the goal to a seeded start state, collecting cell centres. The list
    // is reversed afterwards to run from start to goal.
    while (ti >= 0) {
        val cell = ti / 4
        path += (cell % GW * GRID + GRID / 2f) to (cell / GW * GRID + GRID / 2f)
        ti = from[ti]
    }
    path.reverse()
    // Kollineare MITTLERE Punkte entfernen, Start/Ende bleiben exakt
    val corners = mutableListOf(path[0])
    // A middle point is dropped when it shares x or y with both the last kept corner and the next
    // point, so only bends remain.
    for (i in 1 until path.size - 1) {
        val p = corners.last(); val q = path[i]; val nxt = path[i + 1]
        if (!((p.first == q.first && q.first == nxt.first) ||
                (p.second == q.second && q.second == nxt.second))) corners += q
    }
    corners += path.last()
    val n = corners.size
    if (n < 2) return listOf(ax0 to ay0, bx0 to by0)
    // Endpoints aligned on one axis are joined directly, whatever route was found.
    if (ax0 == bx0 || ay0 == by0) return listOf(ax0 to ay0, bx0 to by0)
    // Two corners mean a straight grid route while the exact endpoints are not aligned, so an L is
    // built, vertical leg first.
    if (n == 2) return listOf(ax0 to ay0, ax0 to by0, bx0 to by0)
    if (n == 3) {
        // firstHoriz is true when the first two corners share x, meaning the grid route starts
        // vertically. The single bend then goes to (ax0, by0), otherwise to (bx0, ay0).
        val firstHoriz = corners[0].first == corners[1].first
        val eq = if (firstHoriz) ax0 to by0 else bx0 to ay0
        return listOf(ax0 to ay0, eq, bx0 to by0)
    }
    // Endpunkte exakt setzen und die Nachbarpunkte so verschieben,
    // dass die Randstrecken achsparallel bleiben.
    val s = corners.toMutableList()
    s[0] = ax0 to ay0
    // The neighbour of each exact endpoint takes that endpoint's x or y, so the edge legs stay
    // axis-parallel. With start (116,205), corners (125,205),(125,255),(305,255),(305,225) and end
    // (300,222), the route becomes (116,205),(116,255),(300,255),(300,222).
    s[1] = if (corners[1].first == corners[2].first) corners[2].first to ay0 else ax0 to corners[2].second
    s[n - 1] = bx0 to by0
    s[n - 2] = if (corners[n - 2].first == corners[n - 3].first) corners[n - 3].first to by0
    else bx0 to corners[n - 3].second
    // Dedupe
    val out = mutableListOf(s[0])
    // An adjusted neighbour can coincide with an endpoint, so consecutive equal points are
    // dropped.
    for (i in 1 until s.size) {
        val p = out.last()
        if (p.first != s[i].first || p.second != s[i].second) out += s[i]
    }
    return out
}

// ── AUSWERTUNG: Messgeräte → Solver-Knoten → reale Messwerte ──
fun evaluate(a: MessAufgabe, scene: MScene, wires: List<Pair<String, String>>, meterFns: List<String>): MEvalResult {
    val srcOn = a.quelle.typ != "NONE" && a.quelle.u > 0.0   // Vorbedingung Messung
    val qTyp = a.quelle.typ
    val nm = NodeMap(scene.terms.keys, wires)
    fun isWired(t: String) = wires.any { it.first == t || it.second == t }
    // A component's resistance with its fault: near 0 when shorted, raised when high-resistance.
    fun wertOf(c: MComp) = when (c.fehler) {
        "kurzschluss" -> 1e-6
        "hochohmig" -> c.fehlerWert ?: (c.wert * 4)
        else -> c.wert
    }
    val circuit = ArrayList<SolverComp>()
    // The source always stays in the netlist between the L1 and N nodes. When it is off it gets 0
    // V instead of being removed.
    circuit += SolverComp("SRC", "source", if (srcOn) a.quelle.u else 0.0, nm.nodeOf("L1"), nm.nodeOf("N"))
    scene.comps.forEach { c ->
        if (!isWired(c.aT) && !isWired(c.bT)) return@forEach
        if (c.fehler == "unterbruch") return@forEach
        circuit += SolverComp("C${c.idx}", c.typ, wertOf(c),
            nm.nodeOf(c.aT), nm.nodeOf(c.bT), label = c.ref)
    }
    val meters = ArrayList<MeterEl>()
    meterFns.forEachIndexed { i, fn ->
        val aW = isWired("m${i}_a") && isWired("m${i}_com")
        val vW = isWired("m${i}_v") && isWired("m${i}_com")
        when (fn) {
            "ohm" -> meters += MeterEl(i, "OHM")
            "vac", "vdc" -> {
                // The voltmeter element spans COM to V only when both are wired. Otherwise the
                // meter is still listed, but marked off.
                if (vW) circuit += SolverComp("M$i", "volt", 0.0, nm.nodeOf("m${i}_com"), nm.nodeOf("m${i}_v"))
                meters += MeterEl(i, "V", off = !vW, mode = if (fn == "vac") "AC" else "DC")
            }
            "a_ac", "a_dc", "ma_ac", "ma_dc" -> {
                if (aW) circuit += SolverComp("M$i", "meter", 0.0, nm.nodeOf("m${i}_com"), nm.nodeOf("m${i}_a"))
                val ma = fn == "ma_ac" || fn == "ma_dc"
                // The range is in amps: 0.4 for the mA functions, 10 otherwise.
                meters += MeterEl(i, "A", range = if (ma) 0.4 else 10.0, off = !aW, ma = ma,
                    mode = if (fn == "a_ac" || fn == "ma_ac") "AC" else "DC")
            }
            else -> {}
        }
    }
    // There is one reading per function index. Unknown function strings keep the default.
    val reads = Array(meterFns.size) { MReading("—", "aus") }
    val fb = mutableListOf<MFb>()
    val om = meters.filter { it.kind == "OHM" }
    var shorted = false
    om.forEach { m ->
        if (srcOn) {
            // Ohm mode with the source on is an error whatever the wiring.
            reads[m.i] = MReading("Err", "Spannung anliegend!", fault = true)
            fb += MFb("Ω-Messung nur SPANNUNGSFREI — Quelle trennen!", bad = true)
            return@forEach
        }
        val rcA = nm.nodeOf("m${m.i}_com"); val rcB = nm.nodeOf("m${m.i}_v")
        // The reading is the value of the first part whose two nodes match COM and V, in either
        // order. The network is not solved. A high-resistance 100 Ω part without fehlerWert reads
        // "400 Ω", and a shorted part reads "0".
        val measured = scene.comps.firstOrNull {
            (rcA == nm.nodeOf(it.aT) && rcB == nm.nodeOf(it.bT)) ||
                (rcA == nm.nodeOf(it.bT) && rcB == nm.nodeOf(it.aT))
        }
        reads[m.i] = if (measured != null && measured.fehler != "unterbruch") {
            val u = measured.einheit.ifEmpty { "Ω" }
            MReading("${nf(wertOf(measured))} $u", ok = true)
        } else MReading("OL", "offen")
    }
    // The solver runs only with the source on and at least one V or A meter listed, even if that
    // meter is off.
    if (srcOn && meters.any { it.kind != "OHM" }) {
        val sol = solveCircuit(circuit, nm.count, a.quelle.f)
        if (!sol.ok) {
            val msg = sol.error ?: ""
            // The cause of a failure is read from the error text by case-insensitive keywords, and
            // a short takes precedence over an open circuit.
            shorted = msg.contains("kurzgeschlossen", true) || msg.contains("begrenzender Widerstand", true)
            val opened = msg.contains("offen", true) || msg.contains("nicht verbunden", true) ||
                msg.contains("durchgehend", true)
            meters.forEach { m ->
                if (m.off) { reads[m.i] = MReading("— — —", "nicht angeschlossen"); return@forEach }
                if (m.kind == "A") reads[m.i] = if (shorted) MReading("SICHERUNG", fault = true)
                else MReading("0,00 A", if (opened) "kein Strom" else "")
                // On an open circuit the voltmeter shows the full source voltage as a warning, for
                // example "230 V" when u is 230. Otherwise it shows "0 V".
                if (m.kind == "V") reads[m.i] = MReading(
                    if (opened) nf(a.quelle.u) + " V" else "0 V", warn = opened)
            }
            if (shorted) fb += MFb("Kurzschluss → Geräte-Sicherung löst aus. Amperemeter " +
                "(niederohmig) NIE parallel/über die Quelle.", bad = true)
            else if (opened) fb += MFb("Stromkreis nicht durchgehend verbunden — es fliesst " +
                "kein Strom.", bad = true)
            else fb += MFb(msg, bad = true)
        } else {
            meters.forEach { m ->
                if (m.kind == "OHM") return@forEach
                if (m.off) { reads[m.i] = MReading("— — —", "nicht angeschlossen"); return@forEach }
                // The meter mode "AC" or "DC" is compared with the source type string, so any
                // other qTyp fails this check for every connected meter.
                if ((m.kind == "A" || m.kind == "V") && m.mode != qTyp) {
                    reads[m.i] = MReading(if (m.kind == "V") "0 V" else if (m.ma) "0 mA" else "0,00 A",
                        "${m.mode}-Stellung an ${qTyp}", warn = true)
                    fb += MFb("Falsche Betriebsart: Du misst in ${m.mode}-Stellung, die Quelle " +
                        "ist aber ${qTyp}. ${if (m.mode == "DC")
                            "Eine DC-Messung an Wechselstrom mittelt sich zu ~0" else
                            "Eine AC-Messung an Gleichstrom sieht keinen Wechsel → ~0"}. " +
                        "Stell das Gerät auf ${qTyp}.", bad = true)
                    return@forEach
                }
                val b = sol.branches.firstOrNull { it.id == "M${m.i}" }
                if (b == null) { reads[m.i] = MReading("— — —", "nicht angeschlossen"); return@forEach }
                if (m.kind == "A") {
                    // Above the range the display shows OL and names the range.
                    if (b.imag > m.range) {
                        reads[m.i] = MReading("OL", "Bereich ${if (m.ma) "400 mA" else "10 A"}", fault = true)
                        return@forEach
                    }
                    // In the A range, currents below 0.4 A still display but warn. At 0.05 A the
                    // display is "0,05 A" and the feedback says "≈ 50 mA".
                    if (!m.ma && b.imag < 0.4) {
                        fb += MFb("Funktioniert — aber im A-Bereich ist ${nf(b.imag)} A " +
                            "(≈ ${nf(b.imag * 1000)} mA) sehr ungenau. Für so kleine Ströme den " +
                            "mA-Bereich (mA${if (qTyp == "DC") "=" else "~"}) wählen.", bad = true)
                        reads[m.i] = MReading("${nf(b.imag)} A", "ungenau — mA wählen", warn = true)
                        return@forEach
                    }
                    // The mA range shows amps times 1000, so 0.0123 A gives "12,3 mA".
                    reads[m.i] = if (m.ma) MReading("${nf(b.imag * 1000)} mA", ok = true)
                    else MReading("${nf(b.imag)} A", ok = true)
                } else reads[m.i] = MReading("${nf(b.vmag)} V", ok = true)
            }
            // These checks only need a connected meter of that kind in the matching mode. Series
            // or parallel placement is not tested here.
            val aOk = meters.any { it.kind == "A" && !it.off && it.mode == qTyp }
            val vOk = meters.any { it.kind == "V" && !it.off && it.mode == qTyp }
            if (a.messziel.contains("strom") && aOk)
                fb += MFb("Amperemeter korrekt in Serie.", good = true)
            if (a.messziel.contains("spannung") && vOk)
                fb += MFb("Voltmeter korrekt parallel.", good = true)
            // The solution text is added only for tasks that are not fault tasks, and only after a
            // successful solve.
            if (!a.istFehler) fb += MFb("Rechnung: " + a.loesung, good = true)
        }
    }
    return MEvalResult(reads.toList(), fb)
}
