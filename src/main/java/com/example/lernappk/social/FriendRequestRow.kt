/*
 * Immutable value of four strings: a request id plus sender details.
 */
package com.example.lernappk.social

data class FriendRequestRow(
    val id: String,
    val from: String,
    val fromName: String,
    val fromPhoto: String
)
