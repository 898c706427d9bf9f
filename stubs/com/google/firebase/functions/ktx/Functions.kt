/*
 * STAND-IN for the Kotlin extensions of Cloud Functions for Firebase (see ../FirebaseFunctions.kt).
 * The receiver object com.google.firebase.ktx.Firebase is the served firebase-common-ktx one.
 */
package com.google.firebase.functions.ktx

import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.ktx.Firebase

val Firebase.functions: FirebaseFunctions get() = FirebaseFunctions.getInstance()

fun Firebase.functions(region: String): FirebaseFunctions = FirebaseFunctions.getInstance(region)
