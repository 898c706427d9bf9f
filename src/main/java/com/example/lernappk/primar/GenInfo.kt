/*
 * Pairs a key with a display name as plain immutable data.
 */
package com.example.lernappk.primar

data class GenInfo(val key: String, val name: String)
