package com.example.lernappk.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.example.lernappk.data.user.Rank

internal fun identityFloat(v: Float): Float = v

// Parses a hex colour string, falling back to the given colour if it is not a valid colour.
private fun ColumnScope.parseColorOrFallback(fallback: Color, hex: String): Color {
    // parseColor throws IllegalArgumentException for malformed input such as "#12"; runCatching
    // turns any exception into the fallback.
    return runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrElse { fallback }
}

/**
 * Writing state.value schedules recomposition of every composable that read this state.
 */
private fun setRank(state: MutableState<Rank>, r: Rank) { state.value = r }
private fun setText(state: MutableState<String>, v: String) { state.value = v }
private fun setName(state: MutableState<String>, v: String) { state.value = v }
private fun setEmail(state: MutableState<String>, v: String) { state.value = v }
private fun setPassword(state: MutableState<String>, v: String) { state.value = v }
private fun setCity(state: MutableState<String>, v: String) { state.value = v }
private fun setSchool(state: MutableState<String>, v: String) { state.value = v }
private fun setGrade(state: MutableState<String>, v: String) { state.value = v }
/**
 * Reading value during composition subscribes the caller to later changes.
 */
private fun readFlag(state: State<Boolean>): Boolean = state.value
