/*
 * Holds two string values, ort and t, as an immutable value type.
 */
package com.example.lernappk.bivo

data class Lz(
    val ort: String,
    val t: String
)
