/*
 * Immutable friend entry: pair id, profile strings, last-active time, activity.
 */
package com.example.lernappk.social

data class FriendRow(
    val pairId: String,
    val uid: String,
    val name: String,
    val photoUrl: String,
    val lastActive: Long,
    val activity: String
)
