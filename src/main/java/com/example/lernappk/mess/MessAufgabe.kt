/*
 * Holds one measurement exercise: source, components, device count, targets, texts and answer,
 * plus a fault flag and optional diagnosis.
 */
package com.example.lernappk.mess

data class MessAufgabe(
    val titel: String,
    val schwierigkeit: Int,
    val quelle: MessQuelle,
    val bauteile: List<MessBauteil>,
    val geraete: Int,              // Anzahl Messgeräte
    val messziel: List<String>,
    val beschreibung: String,
    val frage: String,
    val loesung: String,
    val istFehler: Boolean = false,
    val diagnose: MessDiagnose? = null
)
