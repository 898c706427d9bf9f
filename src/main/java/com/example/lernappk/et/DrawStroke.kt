/*
 * Turns each pointer press into a new DrawnPath, appends it to strokes and marks it active, then
 * adds each later position of that pointer until it lifts or vanishes, and clears active. Eraser
 * mode uses a wide white path.
 */
package com.example.lernappk.et

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.drawStroke(
    eraser: Boolean,
    penColor: Color,
    strokes: MutableList<DrawnPath>,
    active: MutableState<DrawnPath?>
) {
    while (true) {
        // requireUnconsumed = false lets a press start a stroke even when another handler already
        // consumed it.
        val down = awaitFirstDown(requireUnconsumed = false)
        val path = if (!eraser) {
            DrawnPath(color = penColor, width = 5f)
        } else {
            DrawnPath(color = Color.White, width = 56f)
        }
        path.pts.add(down.position)
        strokes.add(path)
        active.value = path
        down.consume()

        while (true) {
            val event = awaitPointerEvent()
            // A tracked pointer missing from the event ends the stroke like a release.
            val ch = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!ch.pressed) break
            active.value?.pts?.add(ch.position)
            ch.consume()
        }
        active.value = null
    }
}
