/*
 * Receives calls from the editor page in the WebView and turns the page's block JSON into
 * DossierBlock lists through the supplied jsonToBlocks. Each call is posted to the WebView's
 * thread before it touches the repository, picker or printer. Saving and printing use the trimmed
 * title and fall back to "Lerndoku" when it is blank.
 */
package com.example.lernappk.dossier

import android.content.Context
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.example.lernappk.util.printHtmlA4

// Brücke zwischen dem Editor im WebView und der App.
class LerndokuEditorBridge(
    private val webView: WebView,
    private val repository: DossierRepository,
    private val item: DossierItem,
    private val titleState: MutableState<String>,
    private val onClose: (Boolean) -> Unit,
    private val imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    private val context: Context,
    private val jsonToBlocks: (String) -> List<DossierBlock>,
) {
    @JavascriptInterface
    fun save(json: String) {
        // JavascriptInterface methods are called on a background thread, so the work is moved to
        // the WebView's thread.
        webView.post {
            repository.updateLerndoku(
                item.id, titleState.value.trim().ifEmpty { "Lerndoku" }, jsonToBlocks(json),
            ) { onClose(true) }
        }
    }

    // Zwischenspeichern ohne Schließen; meldet danach den Speicherstatus an die Seite zurück.
    @JavascriptInterface
    fun autosave(json: String) {
        webView.post {
            repository.updateLerndoku(
                item.id, titleState.value.trim().ifEmpty { "Lerndoku" }, jsonToBlocks(json),
            ) { webView.post { webView.evaluateJavascript("window.saveStatus&&window.saveStatus('saved')", null) } }
        }
    }

    @JavascriptInterface
    fun pickImage() { webView.post { imagePicker.launch("image/*") } }

    @JavascriptInterface
    fun print(json: String) {
        webView.post {
            // A title of "  " becomes "Lerndoku"; the blocks are rendered as A4 HTML and printed
            // under the job name LernStrom-Lerndoku.
            printHtmlA4(context, dossierA4Html(titleState.value.trim().ifEmpty { "Lerndoku" }, jsonToBlocks(json)), "LernStrom-Lerndoku")
        }
    }

    // Ohne Wirkung.
    @JavascriptInterface
    fun deleteImage(path: String) { }
}
