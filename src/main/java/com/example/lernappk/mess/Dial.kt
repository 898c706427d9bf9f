package com.example.lernappk.mess

/**
 * One position of the multimeter's rotary dial.
 */
internal data class Dial(val id: String, val label: String, val ang: Double)
