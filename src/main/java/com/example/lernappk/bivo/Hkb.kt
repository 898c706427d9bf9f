package com.example.lernappk.bivo

/**
 * Ein Handlungskompetenzbereich mit seinen Kompetenzen (a1/b1/…).
 */
data class Hkb(
    val key: String,         // "a" … "f"
    val title: String,
    val komp: List<Komp>
)
