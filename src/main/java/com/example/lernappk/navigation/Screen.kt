package com.example.lernappk.navigation

/** Routes that the profile screen opens (see ui/navigation/AppNavigation.kt). */
sealed class Screen(val route: String) {
    object Login : Screen("login")
    object FriendRequests : Screen("freunde")
    object Cosmetics : Screen("sammlung")
}
