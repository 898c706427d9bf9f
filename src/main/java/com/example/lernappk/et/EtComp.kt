/*
 * Holds one component whose value, position, rotation and closed flag are Compose state, so
 * composables reading them recompose when they change.
 */
package com.example.lernappk.et

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class EtComp(
    val id: String,
    val type: String,
    value: Double,
    x: Float,
    y: Float,
    /** Bezeichnung wie "R1" oder "La2"; leer für die Quelle. */
    val label: String = ""
) {
    var value by mutableStateOf(value)
    var x by mutableStateOf(x)
    var y by mutableStateOf(y)
    /**
     * Every instance starts with rot 0 and closed true.
     */
    var rot by mutableStateOf(0)
    var closed by mutableStateOf(true)
}
