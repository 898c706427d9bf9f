/*
 * Adds gruppe and adminOnly to the name and locked flag, and adminOnly is false when omitted.
 */
package com.example.lernappk.ui.screens

internal data class HomeProfession(
    val name: String,
    val locked: Boolean,
    val gruppe: String,
    val adminOnly: Boolean = false
)
