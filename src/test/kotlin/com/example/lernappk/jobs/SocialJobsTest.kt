package com.example.lernappk.jobs

import com.example.lernappk.TestBackend
import com.example.lernappk.duel.DuelRepository
import com.example.lernappk.duel.JoinResult
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SocialJobsTest : JobTest() {

    private val users get() = TestBackend.db.collection("users")

    @Test
    fun profileShowsLevelAndChangesTheName() {
        start(fields = mapOf("xp" to 150, "level" to 2))
        tap("Profil", exact = true)
        see("Level 2")
        see("50 / 120 XP")
        tap("Testi", exact = true)
        type("Name", "Neo")
        tap("Speichern", exact = true)
        assertEquals("Neo", TestBackend.user(uid).getString("name"))
        tap("Später")
        tap("Profilbild")
        tap("Neuen Avatar erstellen")
        type("z. B. blau", "Roboter Neon")
        tap("Vorschauen erstellen")
        see("Tippe dein Bild an:")
        // The previews are pictures without text: the first clickable one that is no checkbox.
        val picture = hasClickAction() and hasAnyAncestor(isDialog()) and hasText("", substring = true).not() and
            SemanticsMatcher.keyIsDefined(SemanticsProperties.Role).not()
        compose.onAllNodes(picture).onFirst()
            .performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        assertTrue(TestBackend.user(uid).getString("photoUrl")!!.startsWith("file:"))
        see("Meine Dossiers")
    }

    @Test
    fun ranksShowCurrentNextAndAll() {
        start(fields = mapOf("xp" to 150, "level" to 2))
        tap("Profil", exact = true)
        tap("Neuling")
        see("Dein Rang")
        see("Noch 3 Level bis Lehrling")
        see("Legende")
        see("PRESTIGE")
    }

    @Test
    fun leaderboardRanksByXpAndSendsARequestFromAPublicProfile() {
        start(fields = mapOf("xp" to 300))
        users.document("u-anna").set(mapOf("name" to "Anna", "xp" to 900, "level" to 6))
        users.document("u-ben").set(mapOf("name" to "Ben", "xp" to 100, "level" to 1))
        tap("Rangliste", exact = true)
        see("Dein Rang: #2 / 3")
        tap("Anna")
        tap("Freundschaftsanfrage senden")
        assertEquals(1, count("friendRequests"))
    }

    @Test
    fun friendsRequestByCodeAndAcceptAnIncomingOne() {
        start()
        users.document("u-carl").set(mapOf("name" to "Carl", "xp" to 10, "friendCode" to "CARL42"))
        users.document("u-dora").set(mapOf("name" to "Dora", "xp" to 10, "lastActive" to System.currentTimeMillis()))
        TestBackend.db.collection("friendRequests").add(mapOf("from" to "u-dora", "to" to uid, "fromName" to "Dora", "fromPhoto" to "", "createdAt" to 1L))
        tap("Profil", exact = true)
        tap("Freunde", exact = true)
        type("Freunde-Code hier…", "CARL42")
        tap("Anfragen", exact = true)
        see("Anfrage an Carl gesendet")
        tap("Annehmen")
        see("Online")
        assertEquals(1, count("friendships"))
    }

    @Test
    fun questsShowProgress() {
        start(fields = mapOf("questStats" to mapOf("qCorrect" to 5)))
        tap("Profil", exact = true)
        tap("Quests")
        see("erledigt")
        see("5/")
    }

    @Test
    fun shopBuysWithCoins() {
        start(fields = mapOf("coins" to 5000, "level" to 60))
        tap("Profil", exact = true)
        tap("XP-Shop")
        tap("1’350")
        tap("Kaufen", exact = true)
        val user = TestBackend.user(uid)
        assertEquals(1, (user.get("shopOwned") as List<*>).size)
        assertTrue(user.getLong("coins")!! < 5000L)
    }

    @Test
    fun collectionEquipsAnOwnedItem() {
        start(fields = mapOf("shopOwned" to listOf("frame-gold")))
        tap("Profil", exact = true)
        tap("Meine Sammlung")
        see("Gold-Rahmen")
        tap("Anlegen", exact = true)
        assertEquals("frame-gold", TestBackend.user(uid).getString("equipped.rahmen"))
    }

    @Test
    fun duelIsCreatedJoinedByCodeAndStarts() {
        start()
        grant("elektroinstallateur_1")
        tap("Elektro", exact = true)
        tap("Elektroinstallateur/in EFZ")
        tap("1. Lehrjahr")
        tap("Installationstechnik")
        tap("1v1 Duell")
        tap("Duell erstellen")
        tap("Duell starten")
        see("Warte auf Gegner")
        var code = ""
        TestBackend.db.collection("duels").get().addOnSuccessListener { code = it.first().id }
        TestBackend.idle()
        users.document("u-eva").collection("private").document("entitlements").set(mapOf("access" to listOf("elektroinstallateur_1")))
        assertEquals(JoinResult.SUCCESS, runBlocking { DuelRepository().joinDuel(code, "u-eva") })
        see("Gegner")
        see("Frage")
    }

    @Test
    fun liveEventShowsItsBannerAndDiscountsTheShop() {
        val now = System.currentTimeMillis()
        start(fields = mapOf("coins" to 5000))
        TestBackend.db.collection("appConfig").document("event").set(mapOf(
            "title" to "Rabatt-Tag", "startsAt" to now - 3_600_000, "endsAt" to now + 3_600_000, "shopDiscount" to 0.5))
        tap("Profil", exact = true)
        tap("Home", exact = true)
        see("Rabatt-Tag")
        tap("Profil", exact = true)
        tap("XP-Shop")
        see("675")
        TestBackend.db.collection("appConfig").document("event").delete()
        TestBackend.idle()
    }
}
