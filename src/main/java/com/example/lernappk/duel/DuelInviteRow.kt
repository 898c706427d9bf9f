/*
 * Immutable value grouping sender, sender name, code, label and a creation time.
 */
package com.example.lernappk.duel

data class DuelInviteRow(
    val from: String,
    val fromName: String,
    val code: String,
    val label: String,
    val createdAt: Long
)
