package com.example.lernappk.shop

/**
 * Defaults describe a fresh shop: no coins, nothing owned or equipped, and level 1 rather than 0.
 */
data class ShopState(
    val coins: Long = 0,
    val owned: List<String> = emptyList(),
    val equipped: Map<String, String> = emptyMap(),
    val level: Int = 1,
    // Pokal-Items für die Vitrine auf dem Profil
    val pokalShowcase: List<String> = emptyList(),
    // Kunst-Items für das Profil
    val kunstShowcase: List<String> = emptyList(),
    // Hintergrund-Kunst id
    val bgArt: String = ""
)
