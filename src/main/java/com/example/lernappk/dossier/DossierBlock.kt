package com.example.lernappk.dossier

// Ein Inhaltsblock eines Dossier-Eintrags.
data class DossierBlock(
    val type: String = "text",
    val text: String = "",
    val url: String = "",
    val storagePath: String = "",
    val x: Double? = null,
    val y: Double? = null,
    val w: Double? = null,
    val h: Double? = null,
    val done: Boolean = false,
    val header: Boolean = false,
    val fontPx: Double? = null,
    val html: String = "",
    val angle: Double? = null,
)
