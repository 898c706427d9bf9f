/*
 * Reads every document of the Firestore "professions" collection once, maps each to a Profession,
 * and hands the whole list to a caller-supplied callback.
 */
package com.example.lernappk.profession

import com.google.firebase.firestore.FirebaseFirestore

class ProfessionRepository {

    private val db = FirebaseFirestore.getInstance()

    fun loadProfessions(onResult: (List<Profession>) -> Unit) {
        db.collection("professions")
            .get()
            .addOnSuccessListener { snapshot ->
                val list = snapshot.map { it.toObject(Profession::class.java) }
                // onResult is invoked only from the success listener, asynchronously, with an
                // empty list if the collection has no documents.
                onResult(list)
            }
    }
}
