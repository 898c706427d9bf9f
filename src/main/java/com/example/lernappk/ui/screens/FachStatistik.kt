/*
 * Bundles fach, the integer fields gesamt, richtig and prozent, and a list of AnsweredQuestion
 * items.
 */
package com.example.lernappk.ui.screens

import com.example.lernappk.quiz.AnsweredQuestion

data class FachStatistik(
    val fach: String,
    val gesamt: Int,
    val richtig: Int,
    val prozent: Int,
    val fragen: List<AnsweredQuestion>
)
