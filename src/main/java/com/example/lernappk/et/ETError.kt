/*
 * Private record pairing a float list named box with hinweis text.
 */
package com.example.lernappk.et

private data class ETError(val box: List<Float>, val hinweis: String)
