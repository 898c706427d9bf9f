package com.example.lernappk.jobs

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.lernappk.MainActivity
import com.example.lernappk.TestBackend
import java.time.Duration
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** A job as a person does it: fresh stand-in data, MainActivity started, then taps through the app. */
abstract class JobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null
    protected val app: Context get() = ApplicationProvider.getApplicationContext()
    protected var uid = ""

    @After
    fun close() {
        scenario?.close()
        TestBackend.idle() // Compose's pending snapshot notice must run before the next test resets the looper
    }

    /** Starts the app (past the splash) for a new signed-in user with [fields], or signed out. */
    protected fun start(signedIn: Boolean = true, fields: Map<String, Any?> = emptyMap(), onboarded: Boolean = true, lock: Boolean = false) {
        TestBackend.reset()
        app.getSharedPreferences("app_prefs", 0).edit().clear()
            .putBoolean("onboarding_done", onboarded).putBoolean("biometric_lock_enabled", lock).commit()
        uid = if (signedIn) TestBackend.signInNewUser(fields) else ""
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.mainClock.advanceTimeBy(2_500)
        compose.waitForIdle()
    }

    /** The first node showing [label], scrolled into view (lazy lists included). */
    protected fun node(label: String, exact: Boolean = false, clickable: Boolean = false): SemanticsNodeInteraction {
        compose.waitForIdle()
        val m = (hasText(label, substring = !exact) or hasContentDescription(label, substring = !exact)).let { if (clickable) it and hasClickAction() else it }
        if (compose.onAllNodes(m).fetchSemanticsNodes().isEmpty()) {
            val lists = compose.onAllNodes(hasScrollToNodeAction())
            for (i in lists.fetchSemanticsNodes().indices) if (runCatching { lists[i].performScrollToNode(m) }.isSuccess) break
        }
        return compose.onAllNodes(m).onFirst().also { runCatching { it.performScrollTo() } }
    }

    protected fun see(label: String, exact: Boolean = false) {
        node(label, exact).assertExists()
    }

    protected fun tap(label: String, exact: Boolean = false) {
        // The click action itself, so a popup lying over the control (quest reward) doesn't catch it.
        node(label, exact, clickable = true).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /** Lets [ms] pass on the app's clocks (Compose and the main looper). */
    protected fun pass(ms: Long) {
        compose.mainClock.advanceTimeBy(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.waitForIdle()
    }

    /** Grants the purchase keys ("<professionId>_<year>") the way a purchase outside the app does. */
    protected fun grant(vararg keys: String) {
        TestBackend.db.collection("users").document(uid).collection("private").document("entitlements")
            .set(mapOf("access" to keys.toList()))
        TestBackend.idle()
    }

    /** How many documents the collection at [path] holds. */
    protected fun count(path: String): Int {
        var n = -1
        TestBackend.db.collection(path).get().addOnSuccessListener { n = it.size() }
        TestBackend.idle()
        return n
    }

    /** Runs [block] on the running MainActivity. */
    protected fun scenarioActivity(block: (MainActivity) -> Unit) {
        scenario!!.onActivity { block(it) }
    }

    /** The address the screen's WebView last loaded. */
    protected fun webUrl(): String? {
        var url: String? = null
        fun find(v: View) {
            if (v is WebView) url = shadowOf(v).lastLoadedUrl
            if (v is ViewGroup) (0 until v.childCount).forEach { find(v.getChildAt(it)) }
        }
        scenario!!.onActivity { find(it.window.decorView) }
        return url
    }

    protected fun type(field: String, text: String) {
        compose.onAllNodes(hasSetTextAction() and hasText(field, substring = true)).onFirst().performTextReplacement(text)
        compose.waitForIdle()
    }
}
