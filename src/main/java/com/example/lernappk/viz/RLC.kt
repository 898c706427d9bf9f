/*
 * Evaluates a series RLC circuit at voltage U and frequency f, with C in microfarads, as property
 * initializers that run in order.
 */
package com.example.lernappk.viz

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sqrt

internal class RLC(U: Double, R: Double, L: Double, C_uF: Double, f: Double) {
    val w   = 2.0 * PI * f
    val XL  = w * L
    val XC  = if (C_uF > 0.0) 1.0 / (w * C_uF * 1e-6) else Double.POSITIVE_INFINITY
    /**
     * An infinite XC, from C = 0 or f = 0, is treated as zero, which leaves a plain R-L circuit.
     */
    val X   = XL - (if (abs(XC) <= Double.MAX_VALUE) XC else 0.0)
    val Z   = sqrt(R * R + X * X)
    val I   = if (Z > 0.0) U / Z else 0.0
    val phi = atan2(X, R)

    val UR  = I * R
    val UL  = XL * I
    val UC  = (if (abs(XC) <= Double.MAX_VALUE) XC else 0.0) * I

    val P   = I * I * R
    val cos = cos(phi)
}
