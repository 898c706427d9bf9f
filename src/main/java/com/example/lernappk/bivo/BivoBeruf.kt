package com.example.lernappk.bivo

/**
 * Ein Beruf mit seinen Handlungskompetenzbereichen.
 * EFZ = Eidgenössisches Fähigkeitszeugnis.
 */
data class BivoBeruf(
    val name: String,
    val jahre: Int,                       // Lehrdauer
    val hkb: List<Hkb>
)
