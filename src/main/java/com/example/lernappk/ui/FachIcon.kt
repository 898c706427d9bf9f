/*
 * Picks a Material outlined icon for a subject title by a keyword search that ignores case, and
 * draws that icon centred in a coloured rounded tile. fachIcon lowercases the title and walks an
 * ordered list of keyword groups through the private containsAny helper, so the first group with
 * any substring hit decides the icon. FachIconTile calls fachIcon on every composition and adds
 * only sizing, background and tint.
 */
package com.example.lernappk.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Architecture
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Calculate
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.ElectricalServices
import androidx.compose.material.icons.outlined.Handyman
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Rule
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Wählt ein passendes Material-Icon für ein Fach anhand von
 * Schlüsselwörtern in seinem Titel.
 */
fun fachIcon(title: String): ImageVector {
    // Lowercasing once lets every term below be written in lower case. Kotlin's lowercase() does
    // not depend on the device locale, and capital umlauts are lowered too, so "Räume" still
    // matches "räume".
    val t = title.lowercase()
    // Branches are tried top to bottom and the first hit wins, so their order decides overlaps:
    // "Netzwerktechnik" matches "netzwerk" at the Hub branch before "netz" in the electrical
    // branch is reached. Terms are plain substrings, not whole words. An empty title, or one that
    // matches nothing, falls through to MenuBook.
    return when {
        t.containsAny("franz", "englisch", "vokabeln", "italienisch", "spanisch", "fremdsprache") ->
            Icons.Outlined.Translate

        t.containsAny("deutsch", "grammatik", "wortschatz", "aufsatz", "lesen") ->
            Icons.Outlined.MenuBook

        t.containsAny("medien", "informatik", "computer", "digital") ->
            Icons.Outlined.Computer

        t.containsAny("uhrzeit", "uhr") ->
            Icons.Outlined.Schedule

        t.containsAny("natur", "nmg", "biologie", "physik", "chemie", "sachkunde") ->
            Icons.Outlined.Science

        t.containsAny("räume", "rzg", "geschichte", "geograf", "erdkunde", "gesellschaft") ->
            Icons.Outlined.Public

        t.containsAny("wirtschaft", "haushalt", "wah") ->
            Icons.Outlined.Payments

        t.containsAny("vorschrift", "nin", "niv", "norm", "gesetz", "regel", "recht") ->
            Icons.Outlined.Rule

        t.containsAny("sicherheit", "schutz", "arbeitssicher", "erste hilfe", "unfall", "gefahr") ->
            Icons.Outlined.Shield

        t.containsAny("mathe", "rechn", "berechn", "formel") ->
            Icons.Outlined.Calculate

        t.containsAny("messtechnik", "messen", "mess", "prüf") ->
            Icons.Outlined.Speed

        t.containsAny("installation", "montage", "verdraht", "leitung", "verlegen", "apparat") ->
            Icons.Outlined.Build

        t.containsAny("werkstoff", "material", "stoff") ->
            Icons.Outlined.Science

        t.containsAny("werkzeug", "handwerk", "bearbeit") ->
            Icons.Outlined.Handyman

        t.containsAny("kommunikation", "telematik", "netzwerk", "bus", "daten", "telefon") ->
            Icons.Outlined.Hub

        t.containsAny("energie", "photovolt", "solar", "wärmepumpe", "pv") ->
            Icons.Outlined.WbSunny

        t.containsAny("beleucht", "licht", "lampe", "leuchte") ->
            Icons.Outlined.Lightbulb

        t.containsAny("planung", "projekt", "dokumentation", "doku", "kalkul", "offerte") ->
            Icons.Outlined.Description

        t.containsAny("zeichn", "schema", "plan", "skizze") ->
            Icons.Outlined.Architecture

        // This group is checked late, so more specific groups win first. For example,
        // "Elektrotechnik" matches none of the earlier terms and ends here with
        // ElectricalServices.
        t.containsAny("elektro", "schaltung", "anlage", "strom", "netz", "schutzmassnahme") ->
            Icons.Outlined.ElectricalServices

        t.containsAny("werkstoff", "kategorie") -> Icons.Outlined.Category

        else -> Icons.Outlined.MenuBook
    }
}

/**
 * Returns true as soon as one term occurs anywhere in the receiver, because any stops at the first
 * hit. A call with no terms returns false.
 */
private fun String.containsAny(vararg terms: String): Boolean =
    terms.any { this.contains(it) }

/**
 * Fach-Icon in einer farbigen, abgerundeten Kachel.
 * Grösse, Icon-Grösse, Farben und Eckenradius frei wählbar.
 */
@Composable
fun FachIconTile(
    title: String,
    size: Int = 32,
    iconSize: Int = 19,
    accent: Color,
    bg: Color,
    radius: Int = 9
) {
    // The tile is size by size dp, with the background painted in the rounded shape. The icon sits
    // centred at iconSize dp, so the defaults of 32 and 19 leave a margin of 6.5 dp on each side.
    Box(
        modifier = Modifier
            .size(size.dp)
            .background(bg, RoundedCornerShape(radius.dp)),
        contentAlignment = Alignment.Center
    ) {
        // Because contentDescription is null, accessibility services treat the icon as decorative.
        // The tint replaces the vector's own colour with accent.
        Icon(
            imageVector = fachIcon(title),
            contentDescription = null,
            modifier = Modifier.size(iconSize.dp),
            tint = accent
        )
    }
}
