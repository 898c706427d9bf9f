package com.example.lernappk.mess

/** Ein Bauteil im Messaufbau. */
data class MessBauteil(
    val ref: String,
    val typ: String,
    val wert: Double,
    val einheit: String,
    val fehler: String? = null,
    val fehlerWert: Double? = null
)
