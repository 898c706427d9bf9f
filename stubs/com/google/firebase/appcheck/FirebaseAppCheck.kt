/*
 * STAND-IN for Firebase App Check (com.google.firebase.appcheck), a device-attestation service
 * that is not rebuilt here: installing a provider does nothing, since the other stand-ins check
 * no tokens.
 */
package com.google.firebase.appcheck

interface AppCheckProviderFactory

class FirebaseAppCheck private constructor() {
    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) = Unit

    companion object {
        private val instance = FirebaseAppCheck()

        @JvmStatic
        fun getInstance(): FirebaseAppCheck = instance
    }
}
