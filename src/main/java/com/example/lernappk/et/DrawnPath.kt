/*
 * One freehand stroke: a fixed color and width plus a point list that Compose observes for
 * redraws.
 */
package com.example.lernappk.et

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

// Ein gezeichneter Pfad
internal class DrawnPath(val color: Color, val width: Float = 5f) {
    val pts: SnapshotStateList<Offset> = mutableStateListOf<Offset>()
}
