package com.example.lernappk.et

/**
 * A marked spot on the scratch sheet (box) with its hint.
 */
internal data class ETError(val box: List<Float>, val hinweis: String)
