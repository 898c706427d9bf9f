package com.example.lernappk.ui.components

/**
 * A page with an emoji, a heading and its ordered items.
 */
private data class PNPage(val emoji: String, val heading: String, val items: List<PNItem>)
