package com.example.lernappk.ui.components

/**
 * A page with an emoji, a heading and its ordered items.
 * One screen of the dialog. emoji and heading fill the gradient header, and items fill the
 * scrollable body.
 */
internal data class PNPage(val emoji: String, val heading: String, val items: List<PNItem>)
