/*
 * Holds a vector's x and y components, an origin ox, oy defaulting to zero, and drawing style.
 */
package com.example.lernappk.viz

import androidx.compose.ui.graphics.Color

internal data class Vec(
    val x: Double,
    val y: Double,
    val ox: Double = 0.0,
    val oy: Double = 0.0,
    val color: Color,
    val label: String = "",
    val dash: Boolean = false,
    val width: Float = 6f,
)
