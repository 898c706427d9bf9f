/*
 * STAND-IN for Firebase Authentication (com.google.firebase.auth), a sign-in service that is not
 * rebuilt here: accounts live in memory for the life of the process. Only the members the app
 * calls; a wrong password, an unknown or taken e-mail fail with a message.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseUser internal constructor(val uid: String, val email: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuthException(message: String) : Exception(message)

class FirebaseAuth private constructor() {
    private class Account(val user: FirebaseUser, val password: String)

    private val accounts = mutableMapOf<String, Account>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /**
     * Returns a Task that is already finished. Firebase Authentication instead checks the account
     * on its server and finishes the Task later.
     */
    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[email.trim().lowercase()]
            ?: return Tasks.forException(FirebaseAuthException("Kein Konto mit dieser E-Mail."))
        if (account.password != password) return Tasks.forException(FirebaseAuthException("Falsches Passwort."))
        currentUser = account.user
        return Tasks.forResult(AuthResult(account.user))
    }

    @Synchronized
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val key = email.trim().lowercase()
        val error = when {
            !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(key) -> "Ungültige E-Mail-Adresse."
            password.length < 6 -> "Das Passwort braucht mindestens 6 Zeichen."
            key in accounts -> "Diese E-Mail ist bereits registriert."
            else -> null
        }
        if (error != null) return Tasks.forException(FirebaseAuthException(error))
        val user = FirebaseUser(UUID.randomUUID().toString().replace("-", "").take(28), email.trim())
        accounts[key] = Account(user, password)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val shared by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared
    }
}
