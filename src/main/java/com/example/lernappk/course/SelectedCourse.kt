/*
 * Keeps one course string in a process-wide singleton; it stays empty until something assigns it.
 */
package com.example.lernappk.course

object SelectedCourse {
    var course: String = ""
}
