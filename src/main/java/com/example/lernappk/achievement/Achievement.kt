package com.example.lernappk.achievement

// ── Achievement-Definitionen ─────────────────────────────────────────────────

data class Achievement(
    val id: String,
    val title: String,
    val description: String,
    val emoji: String
)
