package com.example.lernappk.viz

import kotlin.math.PI
import kotlin.math.sqrt

/**
 * Plain value holder; data-class equality and copy cover all seventeen Double fields.
 */
internal data class Coil(
    val XL: Double, val XC: Double,
    val ZSp: Double, val ISp: Double,
    val Iw: Double, val Ib: Double,
    val IC: Double, val Ibrest: Double,
    val I: Double,
    val P: Double, val QL: Double, val QC: Double, val Qrest: Double,
    val Svor: Double, val Snach: Double,
    val cosVor: Double, val cosNach: Double
)

/**
 * Spule (R + L in Reihe) an U mit Kondensator C parallel: Ströme, Leistungen und cos φ vor und
 * nach der Kompensation. C_uF in Mikrofarad; 0 heisst kein Kondensator.
 */
internal fun coilValues(U: Double, R: Double, L: Double, C_uF: Double, f: Double): Coil {
    val w = 2.0 * PI * f
    val XL = w * L
    val XC = if (C_uF > 0.0) 1.0 / (w * C_uF * 1e-6) else Double.POSITIVE_INFINITY
    val ZSp = sqrt(R * R + XL * XL)
    val ISp = if (ZSp > 0.0) U / ZSp else 0.0
    val cosVor = if (ZSp > 0.0) R / ZSp else 1.0
    val Iw = ISp * cosVor
    val Ib = if (ZSp > 0.0) ISp * XL / ZSp else 0.0
    val IC = U / XC
    val Ibrest = Ib - IC
    val I = sqrt(Iw * Iw + Ibrest * Ibrest)
    val P = U * Iw
    val Snach = U * I
    return Coil(
        XL, XC, ZSp, ISp, Iw, Ib, IC, Ibrest, I,
        P, U * Ib, U * IC, U * Ibrest,
        U * ISp, Snach, cosVor, if (Snach > 0.0) P / Snach else 1.0
    )
}
