package com.example.lernappk.navigation

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.example.lernappk.ui.Illu
import com.example.lernappk.ui.navigation.Routes
import com.example.lernappk.ui.theme.Teal

/** Tab: Route, Illustration, Beschriftung. */
private data class BottomTab(val route: String, val illu: String, val label: String)

private val bottomTabs = listOf(
    BottomTab(Routes.Home.route, "home", "Home"),
    BottomTab("rangliste", "rangliste", "Rangliste"),
    BottomTab("profile", "profil", "Profil")
)

// Vor der Anmeldung keine Leiste (Lock und Vollbild-Werkzeuge blendet AppNavigation aus).
private val noBarRoutes = setOf(Routes.Login.route, Routes.Register.route, "onboarding")

@Composable
fun BottomNavigationBar(navController: NavController) {
    val route = navController.currentBackStackEntryAsState().value?.destination?.route
    if (route == null || route in noBarRoutes) return

    NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
        bottomTabs.forEach { tab ->
            NavigationBarItem(
                selected = route == tab.route,
                onClick = {
                    navController.navigate(tab.route) {
                        // Tabs stapeln sich nicht: zurück bis Home, jeder Tab höchstens einmal.
                        popUpTo(Routes.Home.route)
                        launchSingleTop = true
                    }
                },
                icon = { Illu(tab.illu, size = 26, radius = 8) },
                label = { Text(tab.label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedTextColor = Teal,
                    indicatorColor = Teal.copy(alpha = 0.18f)
                )
            )
        }
    }
}
