/*
 * Holds a saved exercise's id, title, question/answer pairs and optional totals text.
 */
package com.example.lernappk.et

internal data class SavedEt(
    val id: String,
    val title: String,
    val tasks: List<Pair<String, String>>,   // Aufgabe, Loesung
    val totals: String?                      // Zusammenfassung
)
