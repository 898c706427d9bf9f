package com.example.lernappk.ui.screens

/**
 * One unlocked profession/year pair as shown on a card. A year of 0 marks the QV entry, not a
 * school year. Equality and hashing cover all four fields, label included.
 */
data class GekaufterBereich(
    val profession: String, val year: Int,
    val label: String,
    val sub: String
)
