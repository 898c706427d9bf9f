/*
 * Process-wide mutable holder for the currently chosen profession name, shared by any code that
 * reads or assigns it.
 */
package com.example.lernappk.profession

object SelectedProfession {
    var profession: String = ""
}
