/*
 * Shows an admin-only full-screen WebView that loads one of two bundled HTML pages, chosen by the
 * mode argument, below a top bar with a back arrow. When adminGate returns false, the screen
 * composes nothing. The system back gesture and the toolbar arrow both pop the navigation stack
 * through one shared handler.
 */
package com.example.lernappk.admin

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavHostController
import com.example.lernappk.util.adminGate

/**
 * Admin-only editor for the Schaltungen pages (Licht / Motoren): loads the matching HTML page
 * from `assets/schaltungen/` in a WebView.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SchaltungenEditorScreen(navController: NavHostController, mode: String) {
    // Returning early on false means no UI is composed for this call.
    if (!adminGate(navController)) return
    // Remembered per controller so BackHandler and the arrow share one lambda. The trailing Unit
    // gives it the type () -> Unit instead of popBackStack's Boolean.
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    BackHandler(onBack = onBack)
    val ctx = LocalContext.current
    // Only the exact string "licht" selects the light page. Any other mode, including an empty
    // one, falls back to the motor-control page.
    val licht = mode == "licht"
    val page = if (licht) "lichtschaltungen.htm" else "motorensteuerungen.htm"
    val title = if (licht) "Lichtschaltungen (Editor)" else "Motorensteuerungen (Editor)"
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Zurück") } },
            )
        },
    ) { pad ->
        AndroidView(
            modifier = Modifier.fillMaxSize().padding(pad),
            factory = {
                WebView(ctx).apply {
                    // JavaScript and DOM storage are enabled so that scripts on the loaded page
                    // can run and use web storage.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    @Suppress("DEPRECATION") settings.allowFileAccess = true
                    settings.mediaPlaybackRequiresUserGesture = false
                    // A plain WebViewClient keeps link navigation inside this WebView instead of
                    // handing it to an external browser.
                    webViewClient = WebViewClient()
                    loadUrl("file:///android_asset/schaltungen/$page")
                }
            },
        )
    }
}
