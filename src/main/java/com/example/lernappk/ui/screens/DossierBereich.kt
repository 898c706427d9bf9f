/*
 * Bundles profession, year, sub and a count; equality compares all four fields.
 */
package com.example.lernappk.ui.screens

internal data class DossierBereich(
    val profession: String,
    val year: Int,
    val sub: String,
    val count: Int
)
