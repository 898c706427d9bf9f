/*
 * Pairs a name with an integer value; equality compares both fields.
 */
package com.example.lernappk.et

internal data class Res(val name: String, val value: Int)
