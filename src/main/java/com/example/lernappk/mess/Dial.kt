package com.example.lernappk.mess

/**
 * Private to this file, so no other file in the package can reference it.
 */
private data class Dial(val id: String, val label: String, val ang: Double)
