/*
 * Maps a canvas tap back to virtual units through pan and zoom, then tests it in fixed order:
 * meter dial stops, nearest terminal, wire segments. The first hit edits the shared Compose state
 * and ends handling; a miss changes nothing. Dial and wire hits also set powered to false.
 * wirePaths must follow the order of wires, since a hit index removes the wire at that index.
 */
package com.example.lernappk.mess

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

internal class TapGestureHandler(
    private val scene: MScene,
    private val wirePaths: List<List<Pair<Float, Float>>>,
    private val pan: MutableState<Offset>,
    private val zoom: MutableState<Float>,
    private val meterFns: MutableState<List<String>>,
    private val powered: MutableState<Boolean>,
    private val sel: MutableState<String?>,
    private val wires: MutableState<List<Pair<String, String>>>
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { tap ->
            val baseSize = size.width
            // Taps line up only if this equals the MESS_VW that ZoomPanGestureHandler scales by.
            val vw = 880f
            val baseScale = baseSize / vw

            val totalScale = baseScale * zoom.value

            // Convert tap screen coordinates back to canvas virtual coordinates
            val vx = (tap.x - pan.value.x) / totalScale
            // Both axes use the width-based scale; e.g. tap (500, 300), pan (100, 50), totalScale
            // 2 gives (200, 125).
            val vy = (tap.y - pan.value.y) / totalScale

            // Check meter mode dial tap
            var handled = false
            for (idx in scene.meters.indices) {
                val m = scene.meters[idx]
                // Stops sit 48 units from (cx, cy + 8) at d.ang degrees, so with y pointing down
                // 90 lies straight below; taps within 15 units hit.
                for (d in DIAL) {
                    val a = d.ang * PI / 180.0
                    val dx = vx - (m.cx + cos(a) * 48.0).toFloat()
                    val dy = vy - (m.cy + 8f + 48.0 * sin(a)).toFloat()
                    if (hypot(dx.toDouble(), dy.toDouble()) < 15.0) {
                        // Assigning a new list makes the change observable; meterFns needs an
                        // entry per meter index.
                        val nl = meterFns.value.toMutableList()
                        nl[idx] = d.id
                        meterFns.value = nl
                        powered.value = false
                        handled = true
                        break
                    }
                }
                if (handled) break
            }

            if (handled) return@detectTapGestures

            // Check component terminals tap
            var bt: String? = null
            // Starting at 26 limits hits to terminals closer than 26 units, and the loop keeps the
            // nearest one.
            var bd = 26.0
            for ((id, p) in scene.terms) {
                val dist = hypot((vx - p.x).toDouble(), (vy - p.y).toDouble())
                if (dist < bd) {
                    bd = dist
                    bt = id
                }
            }

            if (bt != null) {
                tapTerm(powered, sel, wires, bt)
                return@detectTapGestures
            }

            // Check wire segment tap-to-remove: the first wire hit is removed
            for (wi in wirePaths.indices) {
                val path = wirePaths[wi]
                for (s in 1 until path.size) {
                    val dist = distToSeg(
                        vx, vy,
                        path[s - 1].first, path[s - 1].second,
                        path[s].first, path[s].second
                    )
                    // A tap within 12 units of any segment hits; filtering by index yields a new
                    // list without that wire.
                    if (dist < 12.0) {
                        wires.value = wires.value.filterIndexed { i, _ -> i != wi }
                        powered.value = false
                        return@detectTapGestures
                    }
                }
            }
        }
    }
}
