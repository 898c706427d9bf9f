/*
 * Backs the year property with Compose state, so composables reading it recompose when it changes;
 * it starts at 1.
 */
package com.example.lernappk.course

import androidx.compose.runtime.mutableStateOf

object SelectedYear {
    private val yearState = mutableStateOf(1)

    var year: Int
        get() = yearState.value
        set(value) { yearState.value = value }
}
