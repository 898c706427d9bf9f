package com.example.lernappk.et

/**
 * Two Res are equal only when name and value both match.
 */
private data class Res(val name: String, val value: Int)
