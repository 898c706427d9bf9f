/*
 * Immutable value record; only i and kind must be given, the rest default.
 */
package com.example.lernappk.mess

internal data class MeterEl(val i: Int, val kind: String, val range: Double = 0.0, val off: Boolean = false,
    val ma: Boolean = false, val mode: String = "")
