/*
 * Callback for a color pick: sets the picked color as the pen color and switches eraser mode off,
 * so the next stroke uses it.
 */
package com.example.lernappk.et

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

// ===================== Farbwahl -> sofort Stift =====================

internal class PenColorPicked(
    private val penColor: MutableState<Color>,
    private val eraser: MutableState<Boolean>
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        penColor.value = color
        eraser.value = false
    }
}
