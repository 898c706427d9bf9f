/*
 * Immutable question record; every field has a default, so an instance can be built with no
 * arguments.
 */
package com.example.lernappk.duel

data class DuelQuestion(
    val id: String = "",
    val question: String = "",
    val answers: List<String> = emptyList(),
    val correctAnswer: Int = 0,
    val course: String = "",
    val profession: String = "",
    val year: Int = 0,
    val imageUrl: String = ""
)
