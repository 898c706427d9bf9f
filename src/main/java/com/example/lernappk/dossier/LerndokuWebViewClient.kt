package com.example.lernappk.dossier

import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

// Lädt App-Assets im WebView und öffnet alle anderen Links in einer externen App.
class LerndokuWebViewClient(
    private val item: DossierItem,
    private val initialJson: String,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url
        // Only hostless file URLs under /android_asset/ load inside the WebView.
        if (url.scheme == "file" && (url.host.isNullOrEmpty() && url.path?.startsWith("/android_asset/") == true)) return false
        // If no app handles the link, the failure is ignored.
        runCatching { view.context.startActivity(Intent(Intent.ACTION_VIEW, url)) }
        return true
    }

    // Setzt den Dokumenttyp und lädt die Blöcke in den Editor.
    override fun onPageFinished(view: WebView?, url: String?) {
        view?.evaluateJavascript("window.IS_LERNDOKU=${item.typ == "lerndoku"};", null)
        // quote turns the JSON into a JS string literal.
        view?.evaluateJavascript("loadBlocks(${JSONObject.quote(initialJson)})", null)
    }
}
