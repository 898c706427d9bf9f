/*
 * Per-component solver result: voltage and current magnitude, phase in degrees, and flow sign.
 */
package com.example.lernappk.et

data class Branch(val id: String, val type: String, val label: String, val vmag: Double, val imag: Double, val vph: Double, val iph: Double, val dir: Int)
