package com.example.lernappk.bivo

/**
 * Eine Handlungskompetenz mit Lernjahren und Leistungszielen je Lernort.
 */
data class Komp(
    val code: String,                     // z. B. "a1"
    val title: String,
    val lj: List<Int>,                    // Zeitraum in Lernjahren
    val lz: List<Lz>                      // Leistungsziele je Lernort
)
