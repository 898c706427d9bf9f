/*
 * Wraps the AndroidX biometric API for a login screen: callers check isBiometricAvailable, then
 * call showBiometricPrompt, whose outcome arrives through the success and error callbacks.
 */
package com.example.lernappk.auth

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

class BiometricHelper(private val activity: FragmentActivity) {

    fun isBiometricAvailable(): Boolean {
        val biometricManager = BiometricManager.from(activity)
        // Either strong or weak biometrics count; any other status, such as no enrolled
        // fingerprint or missing hardware, yields false.
        val canAuth = biometricManager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG or
            BiometricManager.Authenticators.BIOMETRIC_WEAK
        )
        return canAuth == BiometricManager.BIOMETRIC_SUCCESS
    }

    fun showBiometricPrompt(onSuccess: () -> Unit, onError: (String) -> Unit) {
        val executor = ContextCompat.getMainExecutor(activity)
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("LernAPP Login")
            .setSubtitle("Mit Fingerabdruck anmelden")
            .setNegativeButtonText("Abbrechen")
            .build()

        BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onSuccess()
            }
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // Cancelling or pressing Abbrechen closes the prompt without calling either
                // callback.
                if (errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                    errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) return
                onError(errString.toString())
            }
            override fun onAuthenticationFailed() {
                // Called for each unrecognised finger while the prompt stays open, so onError may
                // fire several times before a later onSuccess.
                onError("Fingerabdruck nicht erkannt")
            }
        }).authenticate(promptInfo)
    }
}
