/*
 * Hands course-XP crediting to flushXp when a quiz composable leaves the composition, holding the
 * same state that the finishing path passes.
 */
package com.example.lernappk.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** DisposableEffect-Ersatz: Kurs-XP-Gutschrift beim Verlassen des Quizes. */
class FlushXpOnDispose(
    private val granted: IntArray, private val trainingActive: Boolean,
    private val prefs: SharedPreferences,
    private val score: MutableState<Int>,
    private val currentLevel: MutableState<Int>,
) : DisposableEffectResult {
    /**
     * Uses the same arguments as the last-question branch of answerFeedbackAndAdvance.
     */
    override fun dispose() { flushXp(granted, trainingActive, prefs, score, currentLevel) }
}
