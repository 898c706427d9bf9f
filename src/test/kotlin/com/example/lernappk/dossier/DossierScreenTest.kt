/*
 * Runs DossierScreen in a ComponentActivity under Robolectric with a fresh TestBackend user, a
 * profession and year 2, and checks what the screen writes to the user's dossier subcollection.
 * One test adds a note. One feeds JSON through the JavaScript bridge of the Lerndoku editor
 * WebView. One removes a card while another card's image upload is still pending. The activity
 * rule gives access to the window, the assets and the shadow activity used to answer the image
 * picker.
 */
package com.example.lernappk.dossier

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import com.example.lernappk.TestBackend
import com.example.lernappk.course.SelectedYear
import com.example.lernappk.profession.SelectedProfession
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DossierScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var uid: String

    @Before
    fun setUp() {
        TestBackend.reset()
        uid = TestBackend.signInNewUser()
        SelectedProfession.profession = "Elektroinstallateur/in EFZ"
        // Profession and year together give the dossier key Elektroinstallateur_in EFZ__2 that the
        // stored documents carry.
        SelectedYear.year = 2
    }

    /**
     * Reads the user's stored dossier documents straight from TestBackend, bypassing the screen.
     */
    private fun stored() = TestBackend.db.collection("users").document(uid).collection("dossier").get().result.documents

    @Test
    fun noteIsStoredUnderTheKeyWithoutSlash() {
        compose.setContent { DossierScreen(rememberNavController()) }
        compose.onNodeWithText("+ Notiz").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Ohmsches Gesetz U = R · I")
        compose.onNodeWithText("Speichern").performClick()
        compose.waitForIdle()

        val doc = stored().single()
        // The slash of the profession becomes an underscore in bereich, and the note is stored
        // with typ notiz.
        assertEquals("Elektroinstallateur_in EFZ__2", doc.getString("bereich"))
        assertEquals("notiz", doc.getString("typ"))
        compose.onNodeWithText("Ohmsches Gesetz U = R · I").assertExists()
    }

    @Test
    fun editorSaveStoresTheBlocksThePageSends() {
        val repo = DossierRepository()
        // A Lerndoku with one header block must exist before the screen loads, so that tapping its
        // title opens the editor.
        repo.addLerndoku("Elektroinstallateur_in EFZ__2", "Lerndoku 1", listOf(DossierBlock("text", "Kopf", header = true)))
        TestBackend.idle()
        compose.setContent { DossierScreen(rememberNavController()) }
        compose.onNodeWithText("Lerndoku 1").performClick()
        compose.waitForIdle()

        val webView = findWebView(compose.activity.window.decorView)
        // The WebView must have loaded LERNDOKU_EDITOR_URL, and lerndoku_editor.html must be
        // packaged among the assets.
        assertEquals(LERNDOKU_EDITOR_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(compose.activity.assets.list("")!!.contains("lerndoku_editor.html"))
        // The page reaches Kotlin through the interface registered under the name Android.
        val bridge = shadowOf(webView).getJavascriptInterface("Android") as LerndokuEditorBridge
        // As the page's JSON.stringify sends them: fields it never set are missing.
        bridge.save(
            """[{"type":"text","text":"Kopf","header":true},""" +
                """{"type":"image","url":"file:///b.jpg","storagePath":"dossier/b.jpg","w":120},""" +
                """{"type":"text","text":"Messung","html":"<b>Messung</b>","fontPx":18}]""",
        )
        compose.waitForIdle()

        var items: List<DossierItem> = emptyList()
        repo.list("Elektroinstallateur_in EFZ__2") { items = it }
        TestBackend.idle()
        // Fields absent from the JSON take the DossierBlock defaults, and JSON numbers such as 120
        // and 18 arrive as the doubles 120.0 and 18.0.
        assertEquals(
            listOf(
                DossierBlock("text", "Kopf", header = true),
                DossierBlock("image", url = "file:///b.jpg", storagePath = "dossier/b.jpg", w = 120.0),
                DossierBlock("text", "Messung", html = "<b>Messung</b>", fontPx = 18.0),
            ),
            items.single().blocks,
        )
        compose.onNodeWithText("Lerndoku gespeichert.").assertExists()
    }

    @Test
    fun aCardImageReachesItsCardWhenAnEarlierCardIsRemovedDuringTheUpload() {
        compose.setContent { DossierScreen(rememberNavController()) }
        // Opens a new card set and adds a second card; the text field at index 3 is the one whose
        // text ends up as that card's question, as the final assert shows.
        compose.onNodeWithText("+ Karteikarten").performClick()
        compose.onNodeWithText("+ Karte").performScrollTo().performClick()
        compose.onAllNodes(hasSetTextAction())[3].performTextInput("Zweite")
        // The second card's image button starts the picker for a result, which the shadow activity
        // answers below.
        compose.onAllNodesWithText("🖼 Bild")[1].performScrollTo().performClick()
        // The first card's remove button is fetched before the result arrives, so its action can
        // still be invoked while the upload runs.
        val removeFirst = compose.onAllNodesWithText("Entfernen")[0].fetchSemanticsNode()
        val image = File(compose.activity.cacheDir, "karte.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val shadow = shadowOf(compose.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // The upload is still running while the first card goes.
        removeFirst.config[SemanticsActions.OnClick].action!!.invoke()
        compose.waitForIdle()
        compose.onNodeWithText("Speichern").performClick()
        compose.waitForIdle()

        // Only one card is stored: the second one, carrying its uploaded image whose URL contains
        // card_, so the image followed its card rather than a position in the list.
        val card = stored().single().get("cards") as List<*>
        assertEquals("Zweite", (card.single() as Map<*, *>)["frage"])
        assertTrue((card.single() as Map<*, *>)["bild"].toString().contains("card_"))
    }

    /**
     * Searches the view tree depth-first. A leaf that is neither a WebView nor a ViewGroup throws
     * on the cast, and runCatching turns that into null. firstNotNullOf throws if no child holds a
     * WebView.
     */
    private fun findWebView(v: View): WebView =
        v as? WebView ?: (0 until (v as ViewGroup).childCount).firstNotNullOf { i ->
            runCatching { findWebView(v.getChildAt(i)) }.getOrNull()
        }
}
