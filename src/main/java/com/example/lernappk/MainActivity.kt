/*
 * Hosts the whole Compose UI and keeps the user's online presence alive while the activity is in
 * the foreground. onCreate initialises PDFBox, the saved appearance state, global event handling
 * and the private-account check before setting content. onResume starts a heartbeat on the main
 * looper that calls Presence.touch every 45 seconds, and onStop cancels it and marks the user
 * offline.
 */
package com.example.lernappk

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity
import com.example.lernappk.data.user.Presence
import com.example.lernappk.event.EventManager
import com.example.lernappk.social.FriendsRepository
import com.example.lernappk.ui.LernStromApp
import com.example.lernappk.ui.theme.AppearanceState
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader

class MainActivity : FragmentActivity() {

    private val handler = Handler(Looper.getMainLooper())

    /** Heartbeat: solange die App offen ist, „lebt“ die Online-Präsenz alle 45 s. */
    private val beat = object : Runnable {
        override fun run() {
            Presence.touch()
            // Reposting itself makes the runnable repeat until removeCallbacks. Because onResume
            // uses post, the first touch happens at once.
            handler.postDelayed(this, 45_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // PDFBox: einmalig initialisieren (lokaler PDFBoxResourceLoader)
        PDFBoxResourceLoader.init(applicationContext)
        // Gespeicherten Darstellungszustand laden
        AppearanceState.load(applicationContext)
        // Globale Event-Anbindung starten
        EventManager.start()
        // Sicherheitsnetz: explizit private Accounts immer auf „privat“ heilen
        FriendsRepository().enforcePrivateIfOwner()
        setContent {
            LernStromApp()
        }
    }

    override fun onResume() {
        super.onResume()
        handler.post(beat)
    }

    override fun onStop() {
        super.onStop()
        // removeCallbacks drops every pending post of beat, so no further touch follows the
        // offline mark.
        handler.removeCallbacks(beat)
        Presence.offline()
    }
}
