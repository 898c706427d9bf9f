/*
 * Drives the login, registration and lock screens through their visible labels against the
 * Firebase auth backend. existingEmail prepares a known account and signs it out again, so that
 * address is taken while nobody is signed in. click then drains both the main looper and Compose,
 * so auth callbacks and the recomposition they cause finish before the next assertion.
 */
package com.example.lernappk.auth

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.lernappk.TestBackend
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthScreensTest {
    @get:Rule val compose = createComposeRule()

    /** An existing account's e-mail (password "geheim123"), signed out again. */
    private fun existingEmail(): String {
        // reset clears stored data and signs out, so each test begins with exactly one new
        // account.
        TestBackend.reset()
        TestBackend.signInNewUser()
        val email = FirebaseAuth.getInstance().currentUser!!.email!!
        FirebaseAuth.getInstance().signOut()
        return email
    }

    private fun click(text: String) {
        compose.onNodeWithText(text).performClick()
        TestBackend.idle()
        compose.waitForIdle()
    }

    @Test
    fun loginNeedsBothFieldsAndTheRightPassword() {
        val email = existingEmail()
        var loggedIn = false
        compose.setContent { LoginScreen(onLoginSuccess = { loggedIn = true }, onNavigateToAdmin = {}, onNavigateToRegister = {}) }

        compose.onNodeWithText("E-Mail").performTextInput(email)
        click("Anmelden")
        compose.onNodeWithText("Bitte E-Mail und Passwort eingeben.").assertExists()

        // With both fields now filled, the attempt passes the empty-field check and fails on the
        // wrong password instead.
        compose.onNodeWithText("Passwort").performTextInput("falsch99")
        click("Anmelden")
        compose.onNodeWithText("E-Mail oder Passwort ist falsch.").assertExists()
        assertFalse(loggedIn)

        // Replacement overwrites the wrong password; plain input would append to it.
        compose.onNodeWithText("Passwort").performTextReplacement("geheim123")
        click("Anmelden")
        assertTrue(loggedIn)
        assertEquals(email, FirebaseAuth.getInstance().currentUser?.email)
    }

    @Test
    fun registerRefusesATakenEmailAndWritesTheNewUser() {
        val taken = existingEmail()
        var registered = false
        compose.setContent { RegisterScreen(onRegisterSuccess = { registered = true }) }

        compose.onNodeWithText("Name").performTextInput("Lea")
        compose.onNodeWithText("E-Mail").performTextInput(taken)
        compose.onNodeWithText("Passwort").performTextInput("geheim123")
        click("Registrieren")
        // A taken address must block registration and leave the success callback unfired.
        compose.onNodeWithText("bereits registriert", substring = true).assertExists()
        assertFalse(registered)

        compose.onNodeWithText("E-Mail").performTextReplacement("lea.neu@test.ch")
        click("Registrieren")
        // One more idle so the users document written during registration is stored before it is
        // read.
        TestBackend.idle()
        assertTrue(registered)
        val user = TestBackend.user(FirebaseAuth.getInstance().currentUser!!.uid)
        assertEquals("Lea", user.getString("name"))
        assertEquals("lea.neu@test.ch", user.getString("email"))
        // A new user is expected to start at 0 xp, level 1 and 0 coins; Firestore returns whole
        // numbers as Long, hence the 0L values.
        assertEquals(listOf(0L, 1L, 0L), listOf(user.getLong("xp"), user.getLong("level"), user.getLong("coins")))
        // Only the length of the friend code is checked, six characters.
        assertEquals(6, user.getString("friendCode")?.length)
    }

    @Test
    fun lockWithoutBiometricsSwitchesItselfOffAndUnlocks() {
        // Turns the lock on in the app's preferences before the screen is composed.
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("biometric_lock_enabled", true).commit()
        var unlocked = false
        compose.setContent { LockScreen(onUnlocked = { unlocked = true }, onLogout = {}) }
        compose.waitForIdle()
        // The test expects the screen to unlock without biometrics and clear the flag, so the
        // default of true would reveal a flag that was left unset.
        assertTrue(unlocked)
        assertFalse(prefs.getBoolean("biometric_lock_enabled", true))
    }
}
