/*
 * Holds one leaderboard row's data; optional fields default, and a blank uid makes the row open no
 * profile.
 */
package com.example.lernappk.ui.screens

data class LeaderboardEntry(
    val name: String,
    val xp: Int,
    val level: Int,
    val isCurrentUser: Boolean,
    val rank: Int = 0,
    val photoUrl: String = "",
    val uid: String = "",
    val equipped: Map<String, String> = emptyMap(),
    val pokalShowcase: List<String> = emptyList(),
    val lastActive: Long = 0L,
)
