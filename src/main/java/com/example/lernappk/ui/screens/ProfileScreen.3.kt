package com.example.lernappk.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.lernappk.social.FriendsRepository
import com.example.lernappk.ui.components.UserAvatar
import com.google.firebase.auth.FirebaseAuth

@Composable
private fun DismissButton(confirmState: MutableState<Boolean>) {
    // Dismissing only closes the dialog. The edit sheet state is left as it was.
    TextButton(onClick = { onDismissClick(confirmState) }) { dismissLabel() }
}

private fun onDismissClick(confirmState: MutableState<Boolean>) {
    setDialogOpen(confirmState, false)
}

@Composable
private fun ConfirmButton(
    confirmState: MutableState<Boolean>,
    editState: MutableState<Boolean>
) {
    TextButton(onClick = { onConfirmClick(confirmState, editState) }) { confirmLabel() }
}

// Closes the confirmation dialog and opens the edit sheet.
private fun onConfirmClick(
    confirmState: MutableState<Boolean>,
    editState: MutableState<Boolean>
) {
    // Both writes happen in one click, so the next frame shows the edit sheet without the
    // confirmation dialog still open over it.
    setDialogOpen(confirmState, false)
    setSheetOpen(editState, true)
}

@Composable
private fun NameLabel(nicknameState: MutableState<String>) {
    Text(text = displayName(nicknameState))
}

@Composable
private fun AvatarHeader(
    nicknameState: MutableState<String>,
    avatarState: MutableState<String>,
    cityState: MutableState<String>,
    statusState: MutableState<String>
) {
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        UserAvatar(
            displayName = displayName(nicknameState),
            avatarUrl = avatarUrl(avatarState),
            size = 230.dp,
            city = location(cityState),
            status = status(statusState)
        )
    }
}

/**
 * Reading the value inside composition makes the caller recompose whenever the count changes.
 */
private fun requestCountOf(countState: MutableState<Int>): Int {
    return countState.value
}

private fun setRequestCount(
    countState: MutableState<Int>,
    count: Int
) {
    countState.value = count
}

// Listens for the pending friend request count and stops listening when the effect leaves.
private fun DisposableEffectScope.observeRequestCount(countState: MutableState<Int>): DisposableEffectResult {
    // Each count the repository reports is written to the state unchanged. Composables that read
    // it then recompose with the new number.
    val registration = FriendsRepository().listenRequestCount { count ->
        onRequestCountChanged(countState, count)
    }
    // Removing the registration when the effect leaves stops the listener from writing counts into
    // state the screen no longer shows. Each new run of the effect makes its own repository and
    // listener, so every one must be removed here.
    return onDispose { registration.remove() }
}

private fun onRequestCountChanged(
    countState: MutableState<Int>,
    count: Int
) {
    setRequestCount(countState, count)
}

private fun LazyListScope.profileItems(
    nicknameState: MutableState<String>,
    accentColor: Color,
    avatarState: MutableState<String>,
    cityState: MutableState<String>,
    statusState: MutableState<String>,
    editState: MutableState<Boolean>,
    avatarSheetState: MutableState<Boolean>,
    skinSheetState: MutableState<Boolean>,
    secondaryColor: Color,
    avatarOptions: List<String>,
    textColor: Color,
    lernStatsState: MutableState<*>,
    lernStatsError: MutableState<String?>,
    navController: NavHostController,
    colorScheme: ColorScheme,
    useFahrenheitState: MutableState<Boolean>,
    elevation: Dp,
    columns: Int,
    rows: Int,
    useBlackDarkState: MutableState<Boolean>,
    horoscopeEnabledState: MutableState<Boolean>,
    showLogoutConfirm: MutableState<Boolean>,
    isLoggedIn: Boolean,
    auth: FirebaseAuth,
    context: Context,
    requestCount: MutableState<Int>,
    pendingDotVisible: State<Boolean>
) {
    // Items are laid out in the order they are added: stats, settings, actions, logout, then
    // friends. Reordering these calls reorders the screen.
    item {
        profileStatsItem(
            nicknameState = nicknameState,
            accentColor = accentColor,
            avatarState = avatarState,
            cityState = cityState,
            statusState = statusState,
            editState = editState,
            avatarSheetState = avatarSheetState,
            skinSheetState = skinSheetState,
            secondaryColor = secondaryColor,
            avatarOptions = avatarOptions,
            textColor = textColor,
            lernStatsState = lernStatsState,
            lernStatsError = lernStatsError
        )
    }
    item {
        profileSettingsItem(
            navController = navController,
            colorScheme = colorScheme,
            useFahrenheitState = useFahrenheitState,
            textColor = textColor,
            elevation = elevation,
            accentColor = accentColor,
            columns = columns,
            rows = rows,
            useBlackDarkState = useBlackDarkState,
            horoscopeEnabledState = horoscopeEnabledState
        )
    }
    item { profileActions( navController = navController) }
    item { logoutItem( navController = navController, showLogoutConfirm = showLogoutConfirm) }
    // The friends item gets the request count state and the dot visibility, so a count change
    // redraws only this row.
    item {
        profileFriendsItem(
            navController = navController,
            isLoggedIn = isLoggedIn,
            auth = auth,
            context = context,
            colorScheme = colorScheme,
            requestCount = requestCount,
            accentColor = accentColor,
            pendingDotVisible = pendingDotVisible
        )
    }
}
