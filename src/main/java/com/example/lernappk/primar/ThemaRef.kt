/*
 * Immutable topic reference holding id, titel and sub, with data-class value equality.
 */
package com.example.lernappk.primar

internal data class ThemaRef(val id: String, val titel: String, val sub: String)
