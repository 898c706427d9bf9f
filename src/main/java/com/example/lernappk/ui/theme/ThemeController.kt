/*
 * Holds the dark-mode flag as Compose state, read from the shared preferences file with dark as
 * the default, and writes each change back asynchronously through apply.
 */
package com.example.lernappk.ui.theme

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Steuert Hell / Dunkel und persistiert den Wert.
 */
class ThemeController(private val context: Context) {

    private val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    /** true = Dunkelmodus */
    var isDark: MutableState<Boolean> = mutableStateOf(prefs.getBoolean("dark_mode_enabled", true))
        private set

    /**
     * The flag is flipped first and the new value is stored afterwards, so state and disk agree.
     */
    fun toggle() {
        isDark.value = !isDark.value
        prefs.edit().putBoolean("dark_mode_enabled", isDark.value).apply()
    }

    fun set(dark: Boolean) {
        isDark.value = dark
        prefs.edit().putBoolean("dark_mode_enabled", isDark.value).apply()
    }
}
