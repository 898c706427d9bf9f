package com.example.lernappk.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavHostController
import com.example.lernappk.auth.BiometricHelper
import com.example.lernappk.ui.components.PatchNoteController
import com.example.lernappk.ui.theme.AppearanceState
import com.example.lernappk.ui.theme.LocalThemeController
import com.example.lernappk.ui.theme.Teal
import com.example.lernappk.ui.theme.ThemeController
import com.example.lernappk.ui.theme.auraBannerLayer
import com.example.lernappk.ui.theme.errorRed

@Composable
fun SettingsScreen(navController: NavHostController) {
    val context = LocalContext.current
    val co = MaterialTheme.colorScheme
    val muted = co.onBackground.copy(alpha = 0.55f)
    val subtle = co.onBackground.copy(alpha = 0.38f)
    val prefs = remember { context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE) }

    // Derselbe Controller wie im Theme, damit der Wechsel sofort wirkt; ohne Theme ein eigener.
    val ownTheme = remember { ThemeController(context) }
    val theme = LocalThemeController.current ?: ownTheme
    // BiometricHelper braucht die FragmentActivity (MainActivity); sonst gilt: keine Biometrie.
    val canBiometric = remember {
        (context as? FragmentActivity)?.let { BiometricHelper(it).isBiometricAvailable() } ?: false
    }
    var lockEnabled by remember { mutableStateOf(prefs.getBoolean("biometric_lock_enabled", false)) }

    @Composable
    fun SectionLabel(text: String) {
        Spacer(Modifier.height(20.dp))
        Text(text, color = subtle, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
        Spacer(Modifier.height(10.dp))
    }

    @Composable
    fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .toggleable(value = checked, role = Role.Switch, onValueChange = onChange)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(label, color = co.onSurface, fontSize = 15.sp, modifier = Modifier.weight(1f))
            Switch(checked = checked, onCheckedChange = null, colors = SwitchDefaults.colors(checkedTrackColor = Teal))
        }
    }

    @Composable
    fun SliderRow(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
            Text("$label: ${(value * 100).toInt()} %", color = co.onSurface, fontSize = 14.sp)
            Slider(
                value = value, onValueChange = onChange, valueRange = range,
                colors = SliderDefaults.colors(thumbColor = Teal, activeTrackColor = Teal)
            )
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().then(auraBannerLayer(co.background))
            .verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)
    ) {
        Spacer(Modifier.height(28.dp))
        TextButton(onClick = { navController.popBackStack() }, contentPadding = PaddingValues(0.dp)) {
            Text("← Zurück", color = muted, fontSize = 13.sp)
        }
        Spacer(Modifier.height(8.dp))
        Text("Einstellungen", color = co.onBackground, fontSize = 26.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.5).sp)

        SectionLabel("DARSTELLUNG")
        Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = co.surface)) {
            Column(Modifier.padding(vertical = 8.dp)) {
                SwitchRow("Dunkelmodus", theme.isDark.value) { theme.set(it) }
                SliderRow("Banner", AppearanceState.bannerOpacity.value, 0f..1f) { AppearanceState.setBannerOpacity(context, it) }
                SliderRow("Aura", AppearanceState.auraOpacity.value, 0f..1f) { AppearanceState.setAuraOpacity(context, it) }
                SliderRow("Kacheln", AppearanceState.tileAlpha.value, 0.15f..1f) { AppearanceState.setTileAlpha(context, it) }
            }
        }

        SectionLabel("SICHERHEIT")
        Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = co.surface)) {
            if (canBiometric) {
                SwitchRow("App mit Fingerabdruck sperren", lockEnabled) {
                    lockEnabled = it
                    prefs.edit().putBoolean("biometric_lock_enabled", it).apply()
                }
            } else {
                Text(
                    "Auf diesem Gerät ist kein Fingerabdruck eingerichtet.",
                    color = muted, fontSize = 13.sp, modifier = Modifier.padding(16.dp)
                )
            }
        }

        SectionLabel("APP")
        Card(
            onClick = { PatchNoteController.openRequested = true },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = co.surface)
        ) {
            Text("Patch-Notes anzeigen", color = co.onSurface, fontSize = 15.sp, modifier = Modifier.padding(16.dp))
        }
        Spacer(Modifier.height(10.dp))
        Card(
            onClick = { logout(navController) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = co.surface)
        ) {
            Text("Abmelden", color = errorRed, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(16.dp))
        }
        Spacer(Modifier.height(28.dp))
    }
}
