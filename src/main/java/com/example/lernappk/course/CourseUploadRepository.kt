/*
 * Stores a Course as a new document in the Firestore courses collection, letting Firestore
 * generate the document id.
 */
package com.example.lernappk.course

import com.google.firebase.firestore.FirebaseFirestore

class CourseUploadRepository {

    private val db = FirebaseFirestore.getInstance()

    fun uploadCourse(course: Course) {
        db.collection("courses").add(course)
    }
}
