package com.example.lernappk.primar

// Editier-State einer vorhandenen Aufgabe (Text + 4 Antworten + Loesung + richtig)
internal data class EditAufgabe(
    val frage: String = "",
    val loesung: String = "",
    val a0: String = "",
    val a1: String = "",
    val a2: String = "",
    val a3: String = "",
    val richtig: Int = 0,
)
