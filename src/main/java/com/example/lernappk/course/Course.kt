/*
 * Describes a course record; every property has a default, which gives the no-argument constructor
 * Firestore needs for toObject.
 */
package com.example.lernappk.course

data class Course(
    val id: String = "",
    val profession: String = "",
    val title: String = "",
    val pdfUrl: String = "",
    val year: Int = 1,
    val adminOnly: Boolean = false
)
