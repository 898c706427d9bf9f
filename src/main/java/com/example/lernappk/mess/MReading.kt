package com.example.lernappk.mess

/** Ein Messwert auf dem Multimeter. */
data class MReading(
    val txt: String, val sub: String = "",
    val ok: Boolean = false, val warn: Boolean = false, val fault: Boolean = false,
)
