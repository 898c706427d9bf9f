/*
 * Queries the Firestore courses collection for documents matching both a profession and a year,
 * converts each one into a Course, and hands the resulting list to a caller-supplied callback.
 */
package com.example.lernappk.course

import com.google.firebase.firestore.FirebaseFirestore

class CourseRepository {
    private val db = FirebaseFirestore.getInstance()

    /**
     * The callback fires only on success and gets an empty list when nothing matches; if the query
     * fails, it is never invoked.
     */
    fun loadCourses(profession: String, year: Int, onResult: (List<Course>) -> Unit) {
        db.collection("courses")
            .whereEqualTo("profession", profession)
            .whereEqualTo("year", year)
            .get()
            .addOnSuccessListener { snapshot ->
                onResult(snapshot.map { it.toObject(Course::class.java) })
            }
    }
}
