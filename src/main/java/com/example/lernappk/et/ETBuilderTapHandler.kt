/*
 * Builds the canvas tap handler, which resolves a tap by priority: junction, then component pin,
 * then component body, then wire, and otherwise clears the selection. Only the first match acts.
 * It shares the pending wire end with onPinTap and resets the result and simulation state whenever
 * wiring changes.
 */
package com.example.lernappk.et

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import kotlin.math.hypot

internal fun TapToplevel(
    junctions: SnapshotStateList<Junction>,
    wires: SnapshotStateList<Pair<String, String>>,
    comps: SnapshotStateList<EtComp>,
    pending: MutableState<String?>,
    result: MutableState<SolveResult?>,
    sim: MutableState<Boolean>,
    sel: MutableState<String?>,
    cnt: MutableState<Int>,
    msg: MutableState<String?>,
): PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures { tap ->
        // 1) Junkt direkt getroffen
        val jHit = junctions.lastOrNull { hypot((tap.x - it.x).toDouble(), (tap.y - it.y).toDouble()) < 34.0 }
        // With a wire end pending, the tap finishes the wire at the junction; otherwise the
        // junction and every wire touching it are removed.
        if (jHit != null) {
            val p = pending.value
            if (p != null) {
                wires.add(p to jHit.id); pending.value = null; result.value = null; sim.value = false
            } else {
                junctions.remove(jHit); wires.removeAll { it.first == jHit.id || it.second == jHit.id }
                result.value = null; sim.value = false
            }
            return@detectTapGestures
        }
        // 2) Pin eines Bauteils
        var pinTapped = false
        // The labeled break leaves both loops at the first pin within 34 px, so an earlier
        // component in the list wins.
        pins@ for (c in comps) for (pin in listOf("a", "b")) {
            val p = pinPos(c, pin)
            if (hypot((tap.x - p.x).toDouble(), (tap.y - p.y).toDouble()) < 34.0) {
                onPinTap(wires, pending, result, sim, c, pin); pinTapped = true; break@pins
            }
        }
        if (pinTapped) return@detectTapGestures
        // 3) Bauteil anwählen
        val cHit = comps.lastOrNull {
            val m = midPos(it); hypot((tap.x - m.x).toDouble(), (tap.y - m.y).toDouble()) < 75.0
        }
        if (cHit != null) { sel.value = cHit.id; return@detectTapGestures }
        // 4) Leitung getroffen → Junkt einfügen (T) bzw. löschen
        var wHit = -1
        for ((i, w) in wires.withIndex()) {
            val s = endPos(comps, junctions, w.first); val e = endPos(comps, junctions, w.second)
            if (s != null && e != null) {
                // Leitung als L: erst waagerecht bis zur Ecke, dann senkrecht zum Ziel
                val l = Offset(e.x, s.y)
                // A hit counts within 24 px of either leg; for s=(0,0) and e=(100,50) the corner
                // is (100,0), and a tap at (50,10) is 10 px from the first leg.
                if (distToSeg(tap, s, l) < 24f || distToSeg(tap, l, e) < 24f) { wHit = i; break }
            }
        }
        if (wHit >= 0) {
            val p = pending.value
            // The new junction stores the hit wire's first end and leaves that wire in place, and
            // its id number comes from cnt.
            if (p != null) {
                cnt.value += 1
                val id = "jct${cnt.value}"
                junctions.add(Junction(id, tap.x, tap.y, wires[wHit].first))
                wires.add(p to id); pending.value = null; result.value = null; sim.value = false
                msg.value = "T-Abzweig erstellt."
            } else {
                wires.removeAt(wHit); result.value = null; sim.value = false; msg.value = "Leitung gelöscht."
            }
            return@detectTapGestures
        }
        // A tap that hits nothing clears the selection.
        sel.value = null
    }
}
