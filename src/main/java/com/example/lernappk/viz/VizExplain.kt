/*
 * Pairs an intro text with an ordered list of string-pair rows.
 */
package com.example.lernappk.viz

import kotlin.Pair

internal data class VizExplain(
    val intro: String,
    val rows: List<Pair<String, String>>,
)
