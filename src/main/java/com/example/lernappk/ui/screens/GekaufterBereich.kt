package com.example.lernappk.ui.screens

/**
 * Equality and hashing cover all four fields, label included.
 */
private data class GekaufterBereich(
    val profession: String, val year: Int,
    val label: String,
    val sub: String
)
