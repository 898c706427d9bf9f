/*
 * A subject entry holding a key, a display name and an icon string.
 */
package com.example.lernappk.primar

data class Fach(val key: String, val name: String, val icon: String)
