/*
 * Aggregate circuit figures; EtDossier stores only itot, zges and cosphi.
 */
package com.example.lernappk.et

data class Totals(
    val u: Double,
    val itot: Double,
    val zges: Double,
    val p: Double,
    val s: Double,
    val cosphi: Double
)
