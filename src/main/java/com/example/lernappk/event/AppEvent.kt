package com.example.lernappk.event

/**
 * Live-Event-/Rabatt-Tag (global): Dokument `appConfig/event`.
 * Felder sind optional (Standardwerte = kein Einfluss).
 */
data class AppEvent(
    val type: String = "",
    val title: String = "",
    val desc: String = "",
    val xpMult: Double = 1.0,       // XP-Multiplikator
    val shopDiscount: Double = 0.0, // Shop-Rabatt (Anteil)
    val questMult: Double = 1.0,    // Quest-Belohnung x
    val duelMult: Double = 1.0,     // Duell-Belohnung x
    val lucky: Boolean = false,     // Glückstag
    val startsAt: Long = 0L,
    val endsAt: Long = 0L
)
