package com.example.lernappk.mess

/** Bauteil im Messaufbau.
 *  cx = mittlere Beinposition; aT/bT = Klemmen-Etiketten;
 *  fehler/fehlerWert = optionaler Fehlerfall des Bauteils. */
data class MComp(
    val ref: String, val typ: String, val wert: Double, val einheit: String,
    val idx: Int, val cx: Float,
    val aT: String, val bT: String,
    val fehler: String? = null, val fehlerWert: Double? = null,
)
