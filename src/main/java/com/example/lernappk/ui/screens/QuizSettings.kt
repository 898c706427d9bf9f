package com.example.lernappk.ui.screens

/** Einstellungen. */
object QuizSettings {
    /**
     * Plain in-memory fields, so changes last only until the process ends.
     */
    var timerEnabled = false         // Timer standardmäßig aus
    var timerSeconds = 30            // Sekunden pro Aufgabe wenn an
}
