/*
 * Profession record whose fields all have defaults, which gives it the no-argument constructor
 * that Firestore's toObject needs.
 */
package com.example.lernappk.profession

data class Profession(
    val id: String = "",
    val name: String = "",
    val locked: Boolean = false
)
