/*
 * Checks that the biometric lock switch on the settings screen writes the biometric_lock_enabled
 * flag into app_prefs each time it is toggled.
 */
package com.example.lernappk.ui.screens

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.fragment.app.FragmentActivity
import androidx.navigation.compose.rememberNavController
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * An empty rule, since the test builds its own activity and sets the content on it.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun biometricSwitchWritesTheLockPreference() {
        // A FragmentActivity host, as MainActivity is, on which Robolectric reports biometrics available.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val prefs = activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // Sets the screen directly on the activity, where the empty rule then finds it.
        activity.setContent { SettingsScreen(rememberNavController()) }

        val lock = compose.onNodeWithText("App mit Fingerabdruck sperren")
        // The switch starts off; one click turns it on and stores true.
        lock.performScrollTo().assertIsOff().performClick()
        lock.assertIsOn()
        assertTrue(prefs.getBoolean("biometric_lock_enabled", false))
        lock.performClick()
        // With true as the default, false here can only come from a written value.
        assertFalse(prefs.getBoolean("biometric_lock_enabled", true))
        compose.waitForIdle() // Compose's pending snapshot notice must run before the next test resets the looper
    }
}
