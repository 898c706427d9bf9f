/*
 * STAND-IN for Cloud Functions for Firebase (com.google.firebase.functions), which no registry
 * here serves: a callable runs one of the local handlers in Callables.kt instead of a server
 * function. Only the members the app calls.
 */
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.TimeUnit

class FirebaseFunctions private constructor() {
    fun getHttpsCallable(name: String) = HttpsCallableReference(name)

    companion object {
        private val shared by lazy { FirebaseFunctions() }

        /** Every region answers with the same local handlers. */
        @JvmStatic
        fun getInstance(region: String = "us-central1"): FirebaseFunctions = shared
    }
}

class HttpsCallableReference internal constructor(private val name: String) {
    /** Local handlers answer at once, so there is nothing to time out. */
    fun setTimeout(timeout: Long, units: TimeUnit) = Unit

    fun call(): Task<HttpsCallableResult> = call(null)

    fun call(data: Any?): Task<HttpsCallableResult> = try {
        val handler = CALLABLES[name] ?: throw FirebaseFunctionsException("NOT_FOUND: no function $name")
        signedInUid()
        Tasks.forResult(HttpsCallableResult(handler(data as? Map<*, *> ?: emptyMap<String, Any?>())))
    } catch (e: Exception) {
        Tasks.forException(if (e is FirebaseFunctionsException) e else FirebaseFunctionsException("INTERNAL: ${e.message}"))
    }
}

class HttpsCallableResult internal constructor(val data: Any?)

class FirebaseFunctionsException(message: String) : Exception(message)
