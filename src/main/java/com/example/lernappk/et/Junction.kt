package com.example.lernappk.et

/**
 * Verteilpunkt im ET-Builder: liegt bei (x, y) auf einer Leitung und ist mit der Klemme oder
 * dem Punkt bond verbunden.
 */
internal data class Junction(val id: String, val x: Float, val y: Float, val bond: String)
