/*
 * Pairs a category's id and texts with gen, which returns exercises.
 */
package com.example.lernappk.mess

data class MessKategorie(
    val id: String,
    val titel: String,
    val kurz: String,
    val icon: String,
    val gen: () -> MessAufgabe
)
