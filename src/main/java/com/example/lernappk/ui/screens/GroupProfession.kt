/*
 * Pairs a name with a locked flag; equality and hashing compare both fields.
 */
package com.example.lernappk.ui.screens

internal data class GroupProfession(val name: String, val locked: Boolean)
