package com.example.lernappk.dossier

// Eine Karteikarte (Frage, Antwort, Bild).
data class DossierCard(
    val frage: String = "",
    val antwort: String = "",
    val bild: String = "",
)
