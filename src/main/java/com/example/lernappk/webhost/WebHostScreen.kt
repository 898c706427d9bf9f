/*
 * Shows a page of a fixed web app inside a WebView, below a top bar with a back button. On entry
 * it asks a Firebase callable function for a token and shows a spinner while the call runs. The
 * success or failure listener then writes the final URL into a remembered state, and that switches
 * the content to the WebView. The URL always ends with the route as its fragment, and it carries
 * the encoded token as a query parameter only when a token came back.
 */
package com.example.lernappk.webhost

import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavHostController
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import java.net.URLEncoder

private const val APP_BASE = "https://lernapp.example/app/"

private const val TAG = "WebHostScreen"

/**
 * Dünner WebView-Host für Screens aus dem Browser-Bundle.
 * Übergabe eines Custom-Tokens (Cloud Function createCustomToken) als Query-Parameter.
 * FAILSAFE: Schlägt die Token-Erzeugung fehl, lädt der WebView TROTZDEM die
 * korrekte Seite `#<route>` — nur ohne Token.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WebHostScreen(navController: NavHostController, route: String, title: String) {
    // Android-Zurück-Geste führt im Nav-Stack zurück.
    BackHandler { navController.popBackStack() }
    val context = LocalContext.current
    // null = noch am Laden (Token wird geholt); sonst die Ziel-URL für den WebView.
    val url = remember { mutableStateOf<String?>(null) }

    // Keyed on route, so the token request runs again only when the route changes; the Task
    // listeners write the state from the main thread.
    LaunchedEffect(route) {
        val fallbackUrl = "$APP_BASE#$route" // Fail-safe: korrekte Seite, nur ohne Token.
        Firebase.functions("us-central1")
            .getHttpsCallable("createCustomToken")
            .call()
            .addOnSuccessListener { result ->
                // Ergebnis wird als Map mit Feld "token" erwartet.
                val data = result.data as? Map<*, *>
                // The safe casts give null instead of throwing when the result is not a map or the
                // field is not a string, so any unexpected shape leads to the fallback.
                val token = data?.get("token") as? String
                if (!token.isNullOrBlank()) {
                    val encoded = URLEncoder.encode(token, "UTF-8")
                    // The query must come before the fragment, because everything after '#' counts
                    // as part of the fragment.
                    url.value = "$APP_BASE?token=$encoded#$route"
                } else {
                    Log.w(TAG, "createCustomToken lieferte kein Token-Feld; lade ohne Token")
                    url.value = fallbackUrl
                }
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "createCustomToken fehlgeschlagen; lade ohne Token", e)
                url.value = fallbackUrl
            }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                },
            )
        },
    ) { pad ->
        val target = url.value
        // Both listeners set a non-null value, so the spinner stays only until the call finishes.
        if (target == null) {
            Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            AndroidView(
                factory = {
                    WebView(context).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // WebViewClient: Navigation bleibt im WebView statt externen Browser zu öffnen.
                        webViewClient = WebViewClient()
                        // The page loads in the factory, which runs once when the view is created.
                        loadUrl(target)
                    }
                },
                modifier = Modifier.fillMaxSize().padding(pad),
            )
        }
    }
}
