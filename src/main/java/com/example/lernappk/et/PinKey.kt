/*
 * Pin key that pairs a component id with a side, printed as "id:side".
 */
package com.example.lernappk.et

private data class PinKey(val id: String, val side: String) { override fun toString() = "$id:$side" }
