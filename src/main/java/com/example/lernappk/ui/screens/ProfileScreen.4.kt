package com.example.lernappk.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lernappk.shop.ShopCatalog
import com.example.lernappk.ui.components.UserAvatar
import com.example.lernappk.ui.theme.LocalThemeController

// Header row of the profile screen: the avatar with its camera badge, the name, the selected shop
// item, the status line and the action buttons.
@Composable
private fun LazyItemScope.ProfileHeaderItem(
    selectedItemId: String,
    backgroundColor: Color,
    userName: String,
    subtitle: String,
    onAvatarClick: () -> Unit,
    profilePhotoUri: String?,
    fallbackAvatarUrl: String?,
    onCameraClick: () -> Unit,
    titleColor: Color,
    teams: List<*>?,
    mutedColor: Color,
    statusText: String,
    onSettings: () -> Unit,
) {
    // A blank id skips the catalog lookup. Both a blank id and an id that ShopCatalog does not
    // resolve leave currentItem null, which hides the item pill.
    val currentItem = selectedItemId.takeIf { it.isNotBlank() }?.let { ShopCatalog.byId(it) }

    // Wandelt die Hex-Farbe eines Shop-Items um; ungültige Werte fallen auf die Akzentfarbe zurück
    fun parseCol(hex: String): Color =
        try {
            // parseColor throws IllegalArgumentException for text it cannot read. That case uses
            // backgroundColor, so a bad catalog colour still renders.
            Color(android.graphics.Color.parseColor(hex))
        } catch (e: IllegalArgumentException) {
            backgroundColor
        }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this row only the width left after the settings column. A long name
        // cannot push the buttons off screen.
        Row(
            modifier = Modifier.weight(1f), // Restlichen Platz für den Namen freigeben
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Avatar mit Kamera-Badge
            Box(contentAlignment = Alignment.BottomEnd) {
                UserAvatar(
                    name = userName,
                    subtitle = subtitle,
                    size = 58.dp,
                    modifier = Modifier.clickable { onAvatarClick() },
                    imageUrl = profilePhotoUri,
                    fallbackUrl = fallbackAvatarUrl,
                )
                // Kleines Kamera-Icon zum Ändern des Profilbilds
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(backgroundColor)
                        .clickable { onCameraClick() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.PhotoCamera,
                        contentDescription = "Profilbild ändern",
                        modifier = Modifier.size(12.dp),
                        tint = Color.White,
                    )
                }
            }

            Spacer(Modifier.width(14.dp))

            Column {
                // Only an empty name falls back to the placeholder. A name of spaces is shown as
                // is.
                Text(
                    text = userName.ifEmpty { "Mein Profil" },
                    color = titleColor,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                )
                if (currentItem != null) {
                    // The pill's fill is the item colour at 15% alpha, and the text uses the same
                    // colour at full strength. The text contrasts with the fill for any item
                    // colour.
                    Box(
                        modifier = Modifier
                            .padding(top = 2.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .background(
                                parseCol(currentItem.color).copy(alpha = 0.15f)
                            )
                            .padding(horizontal = 10.dp, vertical = 2.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(
                            text = "„${currentItem.name}\"",
                            color = parseCol(currentItem.color),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // Status-Nachricht
                Text(
                    text = statusText,
                    color = if (!teams.isNullOrEmpty()) titleColor.copy(
                        alpha = 0.72f
                    ) else mutedColor,
                    fontSize = 13.sp,
                )
            }
        }

        Column(horizontalAlignment = Alignment.End) {
            IconButton(onClick = { onSettings() }) {
                Icon(
                    Icons.Outlined.Settings,
                    contentDescription = "Einstellungen & Upload",
                    tint = backgroundColor,
                )
            }

            // App‑Theme wechseln (Hell/Dunkel/System)
            val themeController = LocalThemeController.current
            TextButton(
                onClick = {
                    when (themeController.current) {
                        "light" -> {
                            themeController.setTheme("dark")
                        }
                        "dark" -> {
                            themeController.setTheme("system")
                        }
                        else -> {
                            themeController.setTheme("light")
                        }
                    }
                },
                contentPadding = PaddingValues(horizontal = 6.dp),
            ) {
                // Each branch below assigns both vals, so they can stay val without initial
                // values.
                val themeIcon: String
                val themeLabel: String
                // This must match the onClick cycle. Any unknown theme value is labelled "System",
                // just as it is treated like "system" when tapped.
                when (themeController.current) {
                    "light" -> {
                        themeIcon = "🌙"
                        themeLabel = "Hell"
                    }
                    "dark" -> {
                        themeIcon = "🍃"
                        themeLabel = "Dunkel"
                    }
                    else -> {
                        themeIcon = "☀️"
                        themeLabel = "System"
                    }
                }
                Text(
                    text = "$themeIcon $themeLabel",
                    fontSize = 12.sp,
                    color = mutedColor,
                )
            }
        }
    }

    // Adds 20dp of space after the header row.
    Spacer(Modifier.height(20.dp))
}
