/*
 * Draws a floating tutoring mascot in the bottom-right corner and, on tap, opens a full-screen
 * dialog that hosts a WebView for the bundled tutoring page. NachhilfeFab owns the dialog flag;
 * NachhilfeWebView receives klasse and fach, injects them into the page once it has loaded, and
 * hands a close callback to page script. The page talks back through a JavaScript bridge named
 * "Android" that can close the dialog or count a tutor question.
 */
package com.example.lernappk.et

import android.annotation.SuppressLint
import android.content.Intent
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.lernappk.quest.QuestRepository
import kotlin.math.cos
import kotlin.math.sin

/**
 * Schwebendes "Nachhilfe"-Maskottchen (rechts unten).
 * Öffnet per Tap einen Vollbild-Dialog mit der Nachhilfe-Oberfläche
 * (Assets/nachhilfe_chat.html).
 */
@Composable
fun NachhilfeFab(klasse: Int, fach: String = "") {
    // Both taps (bubble and book) set this flag, and both the dialog's dismiss and the page's
    // close() clear it; while it is false the Dialog and its WebView are not composed at all.
    var showDialog by remember { mutableStateOf(false) }
    var showBubble by remember { mutableStateOf(true) }

    // Sanfte, unendliche Schwebe-Bewegung + milder Puls des Buches
    val transition = rememberInfiniteTransition(label = "nh")
    // t sweeps one full turn (0 to 2π) every 7 seconds at a constant rate, then starts again from
    // 0.
    val t by transition.animateFloat(
        initialValue = 0f, targetValue = 2f * Math.PI.toFloat(),
        animationSpec = infiniteRepeatable(tween(7000, easing = LinearEasing)),
        label = "t"
    )
    // Reverse mode makes the scale grow from 1.0 to 1.08 and shrink back, so the 56dp book swings
    // between 56dp and about 60.5dp.
    val pulse by transition.animateFloat(
        initialValue = 1f, targetValue = 1.08f,
        animationSpec = infiniteRepeatable(tween(1300, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "p"
    )
    // Horizontal and vertical sway both stay within ±7dp; the 1.3 factor on the vertical axis
    // keeps the path from being a plain circle. For example, at t = π/2, dx is 7dp and dy is about
    // -3.2dp.
    val dx = (sin(t) * 7f).dp
    val dy = (cos(t * 1.3f) * 7f).dp

    // The full-size Box only serves to pin the Row to the bottom-end corner of whatever space the
    // caller provides.
    Box(modifier = Modifier.fillMaxSize()) {
        // The offset is applied after the padding, so the whole group drifts around its padded
        // resting spot.
        Row(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 16.dp, bottom = 26.dp)
                .offset { IntOffset(x = dx.roundToPx(), y = dy.roundToPx()) },
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Sprechblase (zum Reinklicken)
            if (showBubble) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.White)
                        .clickable { showDialog = true }
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    Text(
                        "Hei! Ich helf dir bei den Aufgaben ",
                        color = Color(0xFF10202B), fontSize = 13.sp, fontWeight = FontWeight.Bold
                    )
                }
            }
            // Buch-Maskottchen
            Box(
                modifier = Modifier
                    .size((56f * pulse).dp)
                    .clip(RoundedCornerShape(50))
                    .background(
                        Brush.linearGradient(listOf(Color(0xFF60A5FA), Color(0xFF3B82F6)))
                    )
                    .clickable { showDialog = true },
                contentAlignment = Alignment.Center
            ) {
                // The icon scales with the same pulse factor as its circle (26dp to about 28dp),
                // so it stays centred and in proportion.
                Icon(
                    Icons.Default.MenuBook, null,
                    modifier = Modifier.size((26f * pulse).dp), tint = Color.White
                )
            }
        }
    }

    if (showDialog) {
        // Turning off the platform default width lets the content fill the screen, leaving only
        // the 10dp padding below.
        Dialog(
            onDismissRequest = { showDialog = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Box(modifier = Modifier.fillMaxSize().padding(10.dp).clip(RoundedCornerShape(18.dp))) {
                NachhilfeWebView(klasse = klasse, fach = fach, onClose = { showDialog = false })
            }
        }
    }
}

/**
 * JavaScript has to be enabled because the page is initialised through evaluateJavascript and
 * reaches the app through the "Android" bridge.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun NachhilfeWebView(klasse: Int, fach: String, onClose: () -> Unit) {
    val context = LocalContext.current
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = {
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // Methods on this object can be called from page script as Android.close() and
                // Android.asked().
                addJavascriptInterface(object {
                    // Bridge calls arrive on a WebView background thread, so the callback is
                    // posted to the view's UI thread before it changes Compose state.
                    @JavascriptInterface fun close() { post { onClose() } }
                    @JavascriptInterface fun asked() {
                        // Quest-Bridge: wie oft der Assistent schon genutzt wurde
                        QuestRepository().bumpStat("tutorAsked")
                    }
                }, "Android")
                webViewClient = object : WebViewClient() {
                    // Returning false lets the WebView load the URL itself; returning true stops
                    // the navigation inside the WebView.
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        val u = request.url
                        // interne App-URLs (file:///android_asset/...) NICHT abfangen,
                        // nur echte externe URLs an den Browser schicken
                        if (u.scheme == "file" && (u.host == null || u.host == "") &&
                            u.path?.startsWith("/android_asset/") == true) return false
                        // Every other URL is handed to an ACTION_VIEW intent. runCatching swallows
                        // a failed launch, such as no app being able to handle it.
                        runCatching { view.context.startActivity(Intent(Intent.ACTION_VIEW, u)) }
                        return true
                    }
                    override fun onPageFinished(view: WebView?, url: String?) {
                        // Removing apostrophes stops fach from closing the single-quoted JS string
                        // early; for example "Engl'sh" becomes "Englsh".
                        val safeFach = fach.replace("'", "")
                        // Sets the globals before calling nhInit, and only calls it if the page
                        // defines one. With klasse = 7 and fach = "Mathe" the script is
                        // window.NH_KLASSE=7;window.NH_FACH='Mathe';if(window.nhInit)window.nhInit();
                        view?.evaluateJavascript(
                            "window.NH_KLASSE=$klasse;window.NH_FACH='${safeFach}';if(window.nhInit)window.nhInit();",
                            null
                        )
                    }
                }
                // This asset URL passes the file/android_asset check in shouldOverrideUrlLoading,
                // so links to other bundled pages also stay inside the WebView.
                loadUrl("file:///android_asset/nachhilfe_chat.html")
            }
        }
    )
}
