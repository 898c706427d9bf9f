package com.example.lernappk.et

/**
 * Rechner-Schaltkreis — eine Komponente (Widerstand/Spule/Kondensator).
 *
 * Reine Daten-Klasse ohne Firestore- oder UI-Abhängigkeiten.
 */
data class SolverComp(
    val id: String,
    val type: String,      // R, L, C
    val value: Double,
    val a: Int,            // Klemmenknoten
    val b: Int,
    val closed: Boolean = true,   // Schalter: geschlossen/offen
    val label: String = ""        // Benutzerbezeichnung der Komponente
)
