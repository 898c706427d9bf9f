/*
 * Holds global, mutable test options shared as a single object.
 */
package com.example.lernappk.ui.screens

object TestSettings {
    var showGrade = false
    var maxErrors = 3
}
