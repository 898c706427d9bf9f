/*
 * Builds the app's single navigation graph inside a Scaffold and maps each route string to its
 * screen, passing path arguments and shared holder objects along. At composition it reads the
 * onboarding and biometric-lock flags from shared preferences and the signed-in Firebase user, and
 * from these picks the start route. While a user is signed in, a Firestore snapshot listener on
 * that user's document keeps the global Aura, Banner and ArtBg states in step with the equipped
 * cosmetics. That listener is removed when the user id changes or the composable leaves. The
 * current back-stack route decides whether the bottom bar and the floating duel invitation banner
 * are shown. Several flows clear their own back-stack entry when they move on, so Back does not
 * return to lock, login, onboarding or a finished duel step.
 */
package com.example.lernappk.ui.navigation

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.lernappk.admin.AddQuestionScreen
import com.example.lernappk.admin.AdminDashboardScreen
import com.example.lernappk.admin.AdminPdfUploadScreen
import com.example.lernappk.admin.ManageQuestionsScreen
import com.example.lernappk.admin.SchaltungenEditorScreen
import com.example.lernappk.admin.UserListScreen
import com.example.lernappk.auth.LockScreen
import com.example.lernappk.auth.LoginScreen
import com.example.lernappk.auth.RegisterScreen
import com.example.lernappk.bivo.BivoScreen
import com.example.lernappk.course.CourseScreen
import com.example.lernappk.course.SelectedCourse
import com.example.lernappk.course.SelectedYear
import com.example.lernappk.course.YearScreen
import com.example.lernappk.dossier.DossierScreen
import com.example.lernappk.duel.DuelGameScreen
import com.example.lernappk.duel.DuelInviteBanner
import com.example.lernappk.duel.DuelResultScreen
import com.example.lernappk.duel.DuelScreen
import com.example.lernappk.et.ETAufgabenScreen
import com.example.lernappk.et.ETBuilderScreen
import com.example.lernappk.et.ETModusScreen
import com.example.lernappk.mess.MessSpielScreen
import com.example.lernappk.mess.MessungenScreen
import com.example.lernappk.navigation.BottomNavigationBar
import com.example.lernappk.primar.PrimarAuswertungScreen
import com.example.lernappk.primar.PrimarFachScreen
import com.example.lernappk.primar.PrimarHomeScreen
import com.example.lernappk.primar.PrimarImportScreen
import com.example.lernappk.primar.PrimarKlasseScreen
import com.example.lernappk.primar.PrimarOberstufeScreen
import com.example.lernappk.primar.PrimarStufeScreen
import com.example.lernappk.primar.PrimarThemaEditorScreen
import com.example.lernappk.primar.PrimarThemaScreen
import com.example.lernappk.profession.ProfessionScreen
import com.example.lernappk.profession.SelectedProfession
import com.example.lernappk.quest.QuestsScreen
import com.example.lernappk.shop.SammlungScreen
import com.example.lernappk.shop.ShopScreen
import com.example.lernappk.social.FriendsScreen
import com.example.lernappk.ui.screens.FlashcardScreen
import com.example.lernappk.ui.screens.GroupScreen
import com.example.lernappk.ui.screens.HomeScreen
import com.example.lernappk.ui.screens.LeaderboardScreen
import com.example.lernappk.ui.screens.MeineDossiersScreen
import com.example.lernappk.ui.screens.MeineKurseScreen
import com.example.lernappk.ui.screens.OnboardingScreen
import com.example.lernappk.ui.screens.ProfileScreen
import com.example.lernappk.ui.screens.ProjektleiterStufeScreen
import com.example.lernappk.ui.screens.QuizScreen
import com.example.lernappk.ui.screens.QuizStartScreen
import com.example.lernappk.ui.screens.RankScreen
import com.example.lernappk.ui.screens.ReportsScreen
import com.example.lernappk.ui.screens.SettingsScreen
import com.example.lernappk.ui.screens.StatistikScreen
import com.example.lernappk.ui.screens.TestModeScreen
import com.example.lernappk.ui.screens.TestModeSetupScreen
import com.example.lernappk.ui.theme.ArtBgState
import com.example.lernappk.ui.theme.AuraState
import com.example.lernappk.ui.theme.BannerState
import com.example.lernappk.viz.VisualisierungenScreen
import com.example.lernappk.webhost.WebHostScreen
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Creates and owns the NavController that every destination receives, so callers pass nothing in.
 */
@Composable
fun AppNavigation() {
    val context = LocalContext.current
    // The flags are read once per composition and drive the start route below.
    val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    // Set to true only by the onboarding route's onDone below; until then every cold start lands
    // on onboarding, even for a signed-in user.
    val onboardingDone = prefs.getBoolean("onboarding_done", false)
    // Read here but never written in this function; when true and a user is signed in, the start
    // route becomes the lock screen.
    val biometricLockEnabled = prefs.getBoolean("biometric_lock_enabled", false)

    val navController = rememberNavController()
    // currentUser is a plain getter, not Compose state, so signing in or out does not by itself
    // recompose this function; user, uid and the start route reflect the state at the last
    // composition.
    val user = FirebaseAuth.getInstance().currentUser
    val uid = user?.uid

    // Equipped Cosmetics (Aura + Banner + Hintergrund) lebend synchronisieren
    DisposableEffect(uid) {
        // Keyed on uid: a change of user disposes the old listener and registers one on the new
        // user's document; with no user the cosmetic states are cleared and no registration
        // exists.
        val reg = if (uid != null) {
            FirebaseFirestore.getInstance().collection("users").document(uid)
                .addSnapshotListener { snap, _ ->
                    val eq = snap?.get("equipped") as? Map<*, *>
                    // The listener ignores its error argument, so on an error snap is null, eq is
                    // null and each setter here receives null; a non-String value in the map is
                    // also cast to null.
                    AuraState.setFromAuraId(eq?.get("aura") as? String)
                    BannerState.setFromBannerId(eq?.get("banner") as? String)
                    // Aura and banner ids come from the nested equipped map, while the background
                    // art id is read from the top-level bgArt field of the same document.
                    ArtBgState.setFromArtId(snap?.getString("bgArt"))
                }
        } else {
            // Clearing the states here means a signed-out session shows no cosmetics left over
            // from the previous account.
            AuraState.colors = null
            BannerState.url = null
            ArtBgState.url = null
            null
        }
        // Removing the registration on dispose stops Firestore callbacks from changing the shared
        // states after the user changes or this composable leaves composition.
        onDispose { reg?.remove() }
    }

    // Collected as state, so each navigation recomposes this function and the bottom bar and
    // banner visibility follow the new destination.
    val navBackStackEntry = navController.currentBackStackEntryAsState().value
    // This is the registered pattern, not the filled-in path, which is why parameterised routes
    // are compared by template, e.g. 'mess_spiel/{kat}' and not 'mess_spiel/strom'.
    val currentRoute = navBackStackEntry?.destination?.route

    // Bottom bar hidden auf Lock, ET-Modus, ET-Builder und Mess-Spiel
    val hideBottomBar = currentRoute == "lock" ||
        currentRoute == "et_modus" ||
        currentRoute == "et_builder" ||
        currentRoute == "mess_spiel/{kat}"

    Scaffold(
        bottomBar = {
            if (!hideBottomBar) {
                // The bar receives the same controller, so its taps push onto the same back stack
                // that the NavHost shows.
                BottomNavigationBar(navController)
            }
        }
    ) { innerPadding ->
        // Box-Wrapper: Pop-Up-Banner (Duell-Einladung) schwebt global über
        // JEDEM Screen, erbt die Scaffold-Bottom-Padding damit er nicht
        // mit der Navigation überlappt.
        Box(modifier = Modifier.fillMaxSize()) {
        // Bestimme Start-Screen (Onboarding → Lock → Home → Login)
        val startDirectly = when {
            // Order matters: onboarding wins over everything, and the lock applies only to a
            // signed-in user. Example: onboarding done, user signed in and lock enabled gives
            // 'lock'; the same with the lock disabled gives the home route; no user gives 'login'.
            !onboardingDone -> "onboarding"
            user != null && biometricLockEnabled -> "lock"
            user != null -> Routes.Home.route
            else -> "login"
        }

        // Padding from the Scaffold keeps every destination clear of the bottom bar whenever the
        // bar is shown.
        NavHost(
            navController = navController,
            startDestination = startDirectly,
            modifier = Modifier.padding(innerPadding)
        ) {

            composable("lock") {
                LockScreen(
                    onUnlocked = {
                        navController.navigate(Routes.Home.route) {
                            // The inclusive pop removes the lock entry, so Back from home does not
                            // show the lock again.
                            popUpTo("lock") { inclusive = true }
                        }
                    },
                    onLogout = {
                        navController.navigate("login") {
                            // Logout likewise drops the lock entry, so login becomes the bottom of
                            // the back stack.
                            popUpTo("lock") { inclusive = true }
                        }
                    }
                )
            }

            composable(Routes.AdminUpload.route) {
                    AdminPdfUploadScreen(
                        navController = navController
                    )
                }
            composable("quiz_start") {
                QuizStartScreen(navController)
            }
                composable("stufe") {
                    ProjektleiterStufeScreen(navController)
                }
                composable("flashcards") {
                    FlashcardScreen(navController)
                }
            composable("onboarding") {
                // The flag is saved before navigating, so later starts skip onboarding; popping
                // onboarding inclusive keeps Back from reopening it.
                OnboardingScreen(onDone = {
                    prefs.edit().putBoolean("onboarding_done", true).apply()
                    navController.navigate("login") {
                        popUpTo("onboarding") { inclusive = true }
                    }
                })
            }
                composable("add_question/{course}/{profession}/{year}") { backStackEntry ->
                    val course = backStackEntry.arguments?.getString("course") ?: ""
                    val profession = backStackEntry.arguments?.getString("profession") ?: ""
                    // year is parsed from the path and falls back to 1 when the argument is
                    // absent.
                    val year = backStackEntry.arguments?.getString("year")?.toInt() ?: 1
                    AddQuestionScreen(navController, course, profession, year)
                }
            composable(Routes.Year.route) {
                    // The chosen year is stored in the SelectedYear holder rather than passed in
                    // the route, since the course route carries no year argument.
                    YearScreen(
                        onYearSelected = { year ->
                            SelectedYear.year = year
                            navController.navigate(Routes.Course.route)
                        },
                        onBack = { navController.popBackStack() }
                    )
            }
            composable(Routes.Home.route) {
                HomeScreen(navController)
            }
                composable("group/{gruppe}") { backStackEntry ->
                    val gruppe = backStackEntry.arguments?.getString("gruppe") ?: ""
                    GroupScreen(navController, gruppe)
                }

            // ──────────────────────────────────────────────────────────────
            // PRIMAR-BEREICH
            // ──────────────────────────────────────────────────────────────
            composable("primar") {
                PrimarHomeScreen(navController)
            }
            composable("primar_oberstufe") {
                PrimarOberstufeScreen(navController)
            }
            composable("primar_stufe/{stufe}") { backStackEntry ->
                val stufe = backStackEntry.arguments?.getString("stufe") ?: "grundschule"
                PrimarStufeScreen(navController, stufe)
            }
            composable("primar_auswertung") {
                PrimarAuswertungScreen(navController)
            }
            composable("primar_kinder") {
                com.example.lernappk.primar.PrimarKinderScreen(navController)
            }
            composable("primar_neu/{k}/{fach}") { backStackEntry ->
                val k = backStackEntry.arguments?.getString("k")?.toIntOrNull() ?: 1
                val fach = backStackEntry.arguments?.getString("fach") ?: ""
                // Passing null as the id separates a new topic from the edit route below, which
                // hands over the id taken from its path.
                PrimarThemaEditorScreen(navController, k, fach, null)
            }
            composable("primar_bearbeiten/{k}/{fach}/{id}") { backStackEntry ->
                val k = backStackEntry.arguments?.getString("k")?.toIntOrNull() ?: 1
                val fach = backStackEntry.arguments?.getString("fach") ?: ""
                val id = backStackEntry.arguments?.getString("id")
                PrimarThemaEditorScreen(navController, k, fach, id)
            }
            composable("primar_import/{k}/{fach}") { backStackEntry ->
                val k = backStackEntry.arguments?.getString("k")?.toIntOrNull() ?: 1
                val fach = backStackEntry.arguments?.getString("fach") ?: ""
                PrimarImportScreen(navController, k, fach)
            }
            composable("primar_klasse/{k}") { backStackEntry ->
                val k = backStackEntry.arguments?.getString("k")?.toIntOrNull() ?: 1
                PrimarKlasseScreen(navController, k)
            }
            composable("primar_fach/{k}/{fach}") { backStackEntry ->
                val k = backStackEntry.arguments?.getString("k")?.toIntOrNull() ?: 1
                val fach = backStackEntry.arguments?.getString("fach") ?: ""
                PrimarFachScreen(navController, k, fach)
            }
            composable("primar_thema/{k}/{fach}/{thema}") { backStackEntry ->
                val k = backStackEntry.arguments?.getString("k")?.toIntOrNull() ?: 1
                val fach = backStackEntry.arguments?.getString("fach") ?: ""
                val thema = backStackEntry.arguments?.getString("thema") ?: ""
                PrimarThemaScreen(navController, k, fach, thema)
            }

            composable(Routes.Upload.route, content = ComposableSingletonsAppNavigationKt.uploadContent)

                composable(Routes.Quiz.route) {
                    QuizScreen(navController)
                }

                composable(Routes.Rank.route) {
                    RankScreen(navController)
                }

                composable("rangliste") {
                    LeaderboardScreen(navController)
                }

                composable("freunde") {
                    FriendsScreen(navController)
                }
            composable("manage_questions/{course}") { backStackEntry ->
                val course = backStackEntry.arguments?.getString("course") ?: ""
                ManageQuestionsScreen(navController, course)
            }
                composable(Routes.Course.route) {
                    // Reads the profession written by the profession route's callback; the
                    // Profession → Year → Course steps each set their holder before navigating,
                    // and this route reads that value.
                    val selectedProfession = SelectedProfession.profession

                    // The course is trimmed before it is stored in SelectedCourse; quiz_start
                    // carries no path argument, so the course reaches it only through that holder.
                    CourseScreen(
                        profession = selectedProfession,
                        onNavigateToQuiz = { course ->
                            SelectedCourse.course = course.trim()
                            navController.navigate("quiz_start")
                        },
                        navController = navController
                    )
                }

                    composable("login") {
                        LoginScreen(
                            onLoginSuccess = {
                                navController.navigate(Routes.Home.route) {
                                    // Login is popped on success, so Back from home does not
                                    // return to the login form.
                                    popUpTo("login") { inclusive = true }
                                }
                            },
                            onNavigateToAdmin = {
                                navController.navigate(Routes.Admin.route)
                            },
                            onNavigateToRegister = {
                                navController.navigate(Routes.Register.route)
                            }
                        )
                    }

                composable(Routes.Profession.route) {
                    ProfessionScreen(
                        onProfessionSelected = { profession ->
                            SelectedProfession.profession = profession
                            navController.navigate(Routes.Year.route)
                        }
                    )
                }

                composable(Routes.Register.route) {
                    // Unlike login, success here navigates without popping, so register and
                    // whatever led to it stay beneath home on the back stack.
                    RegisterScreen(
                        onRegisterSuccess = {
                            navController.navigate(Routes.Home.route)
                        }
                    )
                }
                composable(Routes.Admin.route) {
                    AdminDashboardScreen(
                        navController = navController,
                        onAdminUpload = {
                            navController.navigate(Routes.AdminUpload.route)
                        }
                    )
                }
            composable(Routes.Reports.route) {
                    ReportsScreen(
                        navController = navController
                            )
            }
            composable(Routes.Bivo.route) {
                    BivoScreen(navController)
            }
                composable(Routes.ElektrikerSpiel.route) {
                    // Shows the same MessungenScreen as the 'messungen' route below, so both
                    // routes lead to one screen.
                    MessungenScreen(navController)
                }
                composable(Routes.UserList.route) {
                    UserListScreen(navController)
                }
                composable(Routes.StromLab.route) {
                    // Shows the same ETBuilderScreen as the ETBuilder route further down.
                    ETBuilderScreen(navController)
                }
                composable(Routes.Nido.route) {
                    // WebHostScreen serves three routes that differ only in the path and title
                    // passed to it.
                    WebHostScreen(navController, route = "/siedler", title = "Nido")
                }
                composable(Routes.Kanti.route) {
                    WebHostScreen(navController, route = "/kanti", title = "Kanti-Aufnahmeprüfung")
                }
                composable(Routes.StromAtlas.route) {
                    WebHostScreen(navController, route = "/stromatlas", title = "StromAtlas")
                }
                // mode comes from the route's argument and falls back to 'licht' when absent.
                composable(Routes.SchaltungenEditor.route) { backStackEntry ->
                    val mode = backStackEntry.arguments?.getString("mode") ?: "licht"
                    SchaltungenEditorScreen(navController, mode)
                }
                composable(Routes.Quests.route) {
                    QuestsScreen(navController)
                }
                // The bottom bar is hidden for the literal route 'et_modus', so that check matches
                // this destination only when Routes.ETModus.route equals that string.
                composable(Routes.ETModus.route) {
                    ETModusScreen(navController)
                }
            composable("messungen") {
                MessungenScreen(navController)
            }
            // This exact pattern is also checked in hideBottomBar, so renaming the route or its
            // argument must be mirrored there.
            composable("mess_spiel/{kat}") { backStackEntry ->
                val kat = backStackEntry.arguments?.getString("kat") ?: ""
                MessSpielScreen(navController, kat)
            }
            composable(Routes.ETBuilder.route) {
                ETBuilderScreen(navController)
            }
                composable(Routes.Shop.route) {
                    ShopScreen(navController)
                }
                composable("sammlung") {
                    SammlungScreen(navController)
                }
                composable("et_aufgaben") {
                    ETAufgabenScreen(navController)
                }
                composable("dossier") {
                    DossierScreen(navController)
                }
                composable("visualisierungen") {
                    VisualisierungenScreen(navController)
                }
                composable("profile") {
                    ProfileScreen(navController)
                }
                composable("settings") {
                    SettingsScreen(navController)
                }
                composable("meinekurse") {
                    MeineKurseScreen(navController)
                }
                composable("meine_dossiers") {
                    MeineDossiersScreen(navController)
                }
                composable("test_setup") {
                    TestModeSetupScreen(navController)
                }
                composable(Routes.TestMode.route) {
                    TestModeScreen(navController)
                }
                composable(Routes.Duel.route) {
                    DuelScreen(
                        onDuelStarted = { duelId, isCreator ->
                            navController.navigate(Routes.DuelGame.createRoute(duelId, isCreator)) {
                                // Popping Duel inclusive makes the game replace the lobby, so Back
                                // from the game skips the lobby.
                                popUpTo(Routes.Duel.route) { inclusive = true }
                            }
                        },
                        onBack = { navController.popBackStack() }
                    )
                }
                composable("statistik") {
                    StatistikScreen(navController)
                }
                composable(Routes.DuelGame.route) { backStackEntry ->
                    val duelId = backStackEntry.arguments?.getString("duelId") ?: ""
                    // toBoolean yields true only for 'true' in any letter case, so a value such as
                    // 'yes' means false, while a missing argument falls back to true.
                    val isCreator = backStackEntry.arguments?.getString("isCreator")?.toBoolean() ?: true
                    DuelGameScreen(duelId = duelId, isCreator = isCreator, onFinished = {
                        navController.navigate(Routes.DuelResult.createRoute(duelId, isCreator)) {
                            // Each duel step removes itself when it advances (lobby → game →
                            // result → home), so no finished duel screen stays on the back stack.
                            popUpTo(Routes.DuelGame.route) { inclusive = true }
                        }
                    })
                }
                composable(Routes.DuelResult.route) { backStackEntry ->
                    val duelId = backStackEntry.arguments?.getString("duelId") ?: ""
                    val isCreator = backStackEntry.arguments?.getString("isCreator")?.toBoolean() ?: true
                    // Leaving the result navigates to home instead of popping, because the game
                    // and lobby entries have already been removed.
                    DuelResultScreen(duelId = duelId, isCreator = isCreator, onBack = {
                        navController.navigate(Routes.Home.route) {
                            popUpTo(Routes.DuelResult.route) { inclusive = true }
                        }
                    })
                }
            }
            // Globaler Duell-Einladungs-Banner (nur für eingeloggte User,
            // nicht auf Login/Onboarding/Lock) - erscheint über dem
            // jeweils aktuellen Screen.
            val hideBanner = currentRoute == "lock" ||
                currentRoute == "onboarding" ||
                currentRoute == "login" ||
                user == null
            // The banner box follows NavHost inside the same Box, so it is drawn on top of
            // whichever screen is current; unlike the bottom bar, it still shows on the ET and
            // Mess game routes.
            if (!hideBanner) {
                // Reusing innerPadding keeps the banner inside the area above the bottom bar
                // rather than behind it.
                Box(modifier = Modifier.padding(innerPadding)) {
                    DuelInviteBanner(navController = navController)
                }
            }
        }
    }
}
