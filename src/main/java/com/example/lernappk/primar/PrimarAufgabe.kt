package com.example.lernappk.primar

// ---------- Daten-Modelle ----------

data class PrimarAufgabe(
    val frage: String,
    val loesung: String = "",
    val antworten: List<String> = emptyList(),
    val richtig: Int = 0,
    // Uhr-Aufgaben: Stunde und Minute der Uhrzeit (clockHour -1 = keine)
    val clockHour: Int = -1,
    val clockMinute: Int = 0
)
