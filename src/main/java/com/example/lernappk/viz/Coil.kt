package com.example.lernappk.viz

/**
 * Plain value holder; data-class equality and copy cover all seventeen Double fields.
 */
private data class Coil(
    val XL: Double, val XC: Double,
    val ZSp: Double, val ISp: Double,
    val Iw: Double, val Ib: Double,
    val IC: Double, val Ibrest: Double,
    val I: Double,
    val P: Double, val QL: Double, val QC: Double, val Qrest: Double,
    val Svor: Double, val Snach: Double,
    val cosVor: Double, val cosNach: Double
)
