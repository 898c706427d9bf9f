package com.example.lernappk.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.example.lernappk.ui.components.PatchNoteDialog
import com.example.lernappk.ui.components.QuestRewardPopup
import com.example.lernappk.ui.navigation.AppNavigation
import com.example.lernappk.ui.screens.SplashScreen
import com.example.lernappk.ui.theme.LernAppTheme

/**
 * Inhalt der MainActivity: Theme, kurz der Splash, dann die Navigation mit den globalen Dialogen
 * (Update-Hinweise, Quest-Belohnung). Liegt nicht im Paket der Application-Klasse LernStromApp,
 * deren Konstruktor dort denselben Namen trägt.
 */
@Composable
fun LernStromApp() {
    LernAppTheme {
        var splashDone by rememberSaveable { mutableStateOf(false) }
        if (!splashDone) {
            SplashScreen(onFinished = { splashDone = true })
        } else {
            AppNavigation()
            PatchNoteDialog()
            QuestRewardPopup()
        }
    }
}
