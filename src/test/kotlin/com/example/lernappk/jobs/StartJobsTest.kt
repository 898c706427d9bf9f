/*
 * Covers app start and sign-in flows: home with presence, onboarding, registration, login with a
 * wrong and then a right password, the lock screen and settings. Setup goes through JobTest.start
 * flags (signedIn, onboarded, lock). Results are read from TestBackend user documents, the
 * app_prefs shared preferences and FirebaseAuth.currentUser.
 */
package com.example.lernappk.jobs

import com.example.lernappk.TestBackend
import com.example.lernappk.event.EventManager
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartJobsTest : JobTest() {

    @Test
    fun appStartShowsHomeAndKeepsPresence() {
        start()
        see("Was lernst du heute?")
        see("Rangliste")
        // Opening home must have written a positive lastActive on the user document.
        assertTrue((TestBackend.user(uid).getLong("lastActive") ?: 0L) > 0L)
        // An event long over (startsAt 1, endsAt 2) is still published as EventManager.current.
        // Only its title is checked.
        TestBackend.db.collection("appConfig").document("event").set(mapOf("title" to "Quest-Tag", "startsAt" to 1L, "endsAt" to 2L))
        TestBackend.idle()
        assertEquals("Quest-Tag", EventManager.current?.title)
        TestBackend.db.collection("appConfig").document("event").delete()
        TestBackend.idle()
    }

    @Test
    fun onboardingIsStoredAndOpensLogin() {
        start(signedIn = false, onboarded = false)
        tap("Weiter")
        tap("Überspringen")
        see("Melde dich an")
        assertTrue(app.getSharedPreferences("app_prefs", 0).getBoolean("onboarding_done", false))
    }

    @Test
    fun registerCreatesTheAccountAndOpensHome() {
        start(signedIn = false)
        tap("Noch kein Konto? Registrieren")
        type("Name", "Mia")
        type("E-Mail", "mia@example.ch")
        type("Passwort", "geheim123")
        tap("Registrieren", exact = true)
        see("Hallo, Mia!")
        val user = TestBackend.user(FirebaseAuth.getInstance().currentUser!!.uid)
        assertEquals("mia@example.ch", user.getString("email"))
    }

    @Test
    fun loginRefusesAWrongPasswordThenOpensHomeAndLogsOut() {
        start(signedIn = false)
        // The account is created directly through FirebaseAuth and signed out again, so the form
        // starts with no current user.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("lea@example.ch", "geheim123")
        FirebaseAuth.getInstance().signOut()
        type("E-Mail", "lea@example.ch")
        type("Passwort", "falsch")
        tap("Anmelden", exact = true)
        see("falsch")
        type("Passwort", "geheim123")
        tap("Anmelden", exact = true)
        see("Was lernst du heute?")
        tap("Profil", exact = true)
        tap("Abmelden")
        see("Melde dich an")
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun lockScreenOffersLogout() {
        start(lock = true)
        // lock = true stores biometric_lock_enabled, so the app must open on the lock screen
        // instead of home.
        see("LernStrom ist gesperrt")
        tap("Abmelden")
        see("Melde dich an")
    }

    @Test
    fun settingsChangeDarkModeAndLogOut() {
        start()
        tap("Profil", exact = true)
        tap("Einstellungen")
        see("Einstellungen")
        // Reads the flag with the same default as the check after the tap, so the toggle is
        // verified as a flip whatever its starting value.
        val dark = app.getSharedPreferences("app_prefs", 0).getBoolean("dark_mode_enabled", true)
        tap("Dunkelmodus")
        assertEquals(!dark, app.getSharedPreferences("app_prefs", 0).getBoolean("dark_mode_enabled", true))
        tap("Abmelden")
        see("Melde dich an")
        assertFalse(FirebaseAuth.getInstance().currentUser != null)
    }
}
