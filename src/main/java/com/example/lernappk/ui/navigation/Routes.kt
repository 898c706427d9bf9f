/*
 * Defines the navigation route strings, one object per destination, each passing its pattern to
 * the sealed base's route property. Destinations with parameters keep a pattern with
 * {placeholders} in route and offer createRoute to build a concrete path; both must keep the same
 * segment order so the path matches the pattern.
 */
package com.example.lernappk.ui.navigation

import android.net.Uri

sealed class Routes(val route: String) {

    /**
     * Login does not extend Routes; its route is a compile-time constant read as
     * Routes.Login.route.
     */
    object Login {
        const val route = "login"
    }
    object Register : Routes(route = "register")


    object Home       : Routes(route = "home")
    object Profession : Routes(route = "profession")
    object Year       : Routes(route = "year")
    object Kanti      : Routes(route = "kanti")
    object Nido       : Routes(route = "nido")
    object Shop       : Routes(route = "shop")


    object Upload   : Routes(route = "upload")
    object Admin    : Routes(route = "admin")
    object UserList : Routes(route = "admin_users")


    object Quiz       : Routes(route = "quiz")
    object TestMode   : Routes(route = "test_mode")
    object Quests     : Routes(route = "quests")
    object Rank       : Routes(route = "rank")
    object Result     : Routes(route = "result")


    object StromLab : Routes(route = "stromlab")


    object Reports : Routes("reports")
    object StromAtlas : Routes(route = "stromatlas")
    object Bivo       : Routes(route = "admin_bivo")

    object AdminUpload : Routes("admin_upload")

    // >> Elektrikerspiel
    object ElektrikerSpiel : Routes("elektriker_spiel")
    // << Elektrikerspiel
    object ETModus   : Routes("et_modus")
    object ETBuilder : Routes("et_builder")

    object Course    : Routes("course")

    object SchaltungenEditor : Routes("schaltungen_editor/{mode}") {
        /**
         * The mode is inserted as given, so createRoute("x") gives "schaltungen_editor/x".
         */
        fun createRoute(mode: String) = "schaltungen_editor/$mode"
    }


    object ManageQuestions : Routes("manage_questions/{course}") {
        /**
         * The course name is URI-encoded, so a "/" or a space stays inside the single {course}
         * segment.
         */
        fun createRoute(course: String) = "manage_questions/${Uri.encode(course)}"
    }

    /**
     * Example: createRoute("a", "b/c", 2) gives "add_question/a/b%2Fc/2"; the names are encoded, so
     * a "/" (as in "Elektroinstallateur/in EFZ") stays inside its segment, and year goes into the
     * path as text.
     */
    object AddQuestion : Routes("add_question/{course}/{profession}/{year}") {
        fun createRoute(course: String, profession: String, year: Int) =
            "add_question/${Uri.encode(course)}/${Uri.encode(profession)}/$year"
    }

    // >> 1v1 Duell
    object Duel : Routes("duel/{lehrjahr}/{lehrjahrLabel}") {
        /**
         * Both values are inserted without encoding, so each must be free of "/" for the path to
         * keep its two segments.
         */
        fun createRoute(lehrjahr: String, lehrjahrLabel: String) = "duel/$lehrjahr/$lehrjahrLabel"
    }

    object DuelGame : Routes("duel_game/{duelId}/{isCreator}") {
        /**
         * isCreator is written as "true" or "false", so createRoute("d1", true) gives
         * "duel_game/d1/true".
         */
        fun createRoute(duelId: String, isCreator: Boolean) = "duel_game/$duelId/$isCreator"
    }

    object DuelResult : Routes("duel_result/{duelId}/{isCreator}") {
        /**
         * Takes the same arguments as DuelGame.createRoute and builds the same shape under
         * duel_result.
         */
        fun createRoute(duelId: String, isCreator: Boolean) = "duel_result/$duelId/$isCreator"
    }
    // << 1v1 Duell
}
