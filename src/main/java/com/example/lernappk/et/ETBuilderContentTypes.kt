package com.example.lernappk.et

// ───────────────────────── Layout-Konstanten ─────────────────────────

internal const val GRID = 36f
