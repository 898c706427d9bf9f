/*
 * Helpers for the circuit builder that add wires and components and compute positions for drawing
 * and hit-testing. A wire end is keyed either as "componentId:pin" or as a junction id starting
 * with "jct". Pin positions come from a component's x/y and its symbol. Every edit here clears the
 * stored solve result and the simulation flag.
 */
package com.example.lernappk.et

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

internal fun onPinTap(
    wires: SnapshotStateList<Pair<String, String>>,
    pending: MutableState<String?>,
    result: MutableState<SolveResult?>,
    sim: MutableState<Boolean>,
    c: EtComp,
    pin: String,
) {
    // Wiring takes two taps: the first stores this key as pending, tapping the same pin again
    // cancels, and another pin adds a wire unless one already joins the pair in either direction.
    val key = "${c.id}:$pin"
    val p = pending.value
    if (p == null) pending.value = key
    else if (p == key) pending.value = null
    else {
        if (wires.none { (it.first == p && it.second == key) || (it.first == key && it.second == p) })
            wires.add(p to key)
        pending.value = null
        result.value = null
        sim.value = false
    }
}

internal fun addComp(
    comps: SnapshotStateList<EtComp>,
    cnt: MutableState<Int>,
    result: MutableState<SolveResult?>,
    sim: MutableState<Boolean>,
    sym: String,
) {
    cnt.value += 1
    val id = "b${cnt.value}"
    // Auto placement lays out five columns 2*GRID apart and four rows 120 apart, then wraps; with
    // 5 components already present the new one lands at x=36, y=160.
    comps.add(EtComp(id, sym, id, GRID + (comps.size % 5) * 2 * GRID, 40f + (comps.size / 5 % 4) * 120f, "", 0, 0))
    result.value = null; sim.value = false
}

/**
 * Pin "a" sits left or top and any other pin name mirrors it: a switch is diagonal (±60, ±30),
 * lamp, motor and buzzer are vertical (±40), and every other symbol is horizontal (±30).
 */
internal fun pinPos(c: EtComp, pin: String): Offset = when (c.symbol) {
    "Schalter" -> if (pin == "a") Offset(c.x - 60f, c.y - 30f) else Offset(c.x + 60f, c.y + 30f)
    "Lampe", "Motor", "Summer" -> if (pin == "a") Offset(c.x, c.y - 40f) else Offset(c.x, c.y + 40f)
    else -> if (pin == "a") Offset(c.x - 30f, c.y) else Offset(c.x + 30f, c.y)
}

internal fun midPos(c: EtComp): Offset = (pinPos(c, "a") + pinPos(c, "b")) / 2f

/**
 * Returns null when no component has the id before the colon.
 */
internal fun endPos(comps: List<EtComp>, juncs: List<Junction>, item: String): Offset? {
    if (item.startsWith("jct")) return juncs.firstOrNull { it.id == item }?.run { Offset(x, y) }
    val parts = item.split(":")
    val c = comps.firstOrNull { it.id == parts[0] } ?: return null
    return pinPos(c, parts[1])
}

internal fun distToSeg(p: Offset, a: Offset, b: Offset): Float {
    val dx = b.x - a.x; val dy = b.y - a.y; val len2 = dx * dx + dy * dy
    // Projects p onto the line through a and b, then clamps t to 0..1 so points past either end
    // measure to the nearer endpoint.
    var t = ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2; t = max(0f, min(1f, t))
    return hypot(p.x - (a.x + t * dx), p.y - (a.y + t * dy))
}
