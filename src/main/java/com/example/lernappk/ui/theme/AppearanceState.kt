/*
 * Holds three global Compose opacity states that redraw their readers when changed, restores them
 * from the shared preferences file in load, and saves each one through its setter. Call load
 * before the first read, or the defaults shown here stay in place.
 */
package com.example.lernappk.ui.theme

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Layer-Opazitäten – global gespeichert. */
object AppearanceState {
    val bannerOpacity = mutableStateOf(0.3f)   // 0..1
    val auraOpacity = mutableStateOf(1f)       // 0..1
    val tileAlpha = mutableStateOf(1f)         // 0.15..1 – Kachel-Dichte

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    /**
     * Stored values are clamped too, so an out-of-range float already on disk, such as 0.05 for
     * tile_alpha, comes back as 0.15.
     */
    fun load(ctx: Context) {
        val p = prefs(ctx)
        bannerOpacity.value = p.getFloat("banner_opacity", 0.3f).coerceIn(0f, 1f)
        auraOpacity.value = p.getFloat("aura_opacity", 1f).coerceIn(0f, 1f)
        tileAlpha.value = p.getFloat("tile_alpha", 1f).coerceIn(0.15f, 1f)
    }

    fun setBannerOpacity(ctx: Context, v: Float) {
        val c = v.coerceIn(0f, 1f)
        bannerOpacity.value = c
        prefs(ctx).edit().putFloat("banner_opacity", c).apply()
    }

    fun setAuraOpacity(ctx: Context, v: Float) {
        val c = v.coerceIn(0f, 1f)
        auraOpacity.value = c
        prefs(ctx).edit().putFloat("aura_opacity", c).apply()
    }

    fun setTileAlpha(ctx: Context, v: Float) {
        val c = v.coerceIn(0.15f, 1f)
        tileAlpha.value = c
        prefs(ctx).edit().putFloat("tile_alpha", c).apply()
    }
}
