/*
 * Drives DossierRepository against TestBackend through three cases: the daily cap on card-image
 * uploads, sharing a card set under a code and redeeming it as another user, and the per-user
 * Lerndoku counter. Each test starts from a reset backend. After each asynchronous call it runs
 * TestBackend.idle, so the callback has fired before the asserts.
 */
package com.example.lernappk.dossier

import android.net.Uri
import com.example.lernappk.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DossierRepositoryTest {
    /**
     * Dossier key in the form the screen builds: the profession with its slash replaced by an
     * underscore, a double underscore, then the year.
     */
    private val key = "Elektroinstallateur_in EFZ__1"

    @Before fun setUp() = TestBackend.reset()

    @Test
    fun cardImagesStopAfterTenADay() {
        // The stored day must equal today's date in yyyy-MM-dd form, so the 9 uploads already
        // counted belong to today's quota.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val uid = TestBackend.signInNewUser(mapOf("cardImgDay" to today, "cardImgCount" to 9))
        val picture = File(RuntimeEnvironment.getApplication().cacheDir, "karte.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val repo = DossierRepository()
        val urls = mutableListOf<String?>()

        repo.uploadCardImage(key, Uri.fromFile(picture)) { urls += it }
        TestBackend.idle()
        repo.uploadCardImage(key, Uri.fromFile(picture)) { urls += it }
        TestBackend.idle()

        // Each upload answers exactly once: the tenth of the day yields a URL, the eleventh null,
        // and the counter stays at 10 instead of rising.
        assertEquals(2, urls.size)
        assertNotNull("the tenth picture of the day is stored", urls[0])
        assertNull("the eleventh is refused", urls[1])
        assertEquals(10L, TestBackend.user(uid).getLong("cardImgCount"))
    }

    @Test
    fun sharedSetIsCopiedByRedeemAndUnknownCodeFails() {
        val repo = DossierRepository()
        // The third card is empty; only the first two come back after redeeming, and the count
        // reported is 2.
        val cards = listOf(DossierCard("Was ist U?", "Spannung", "file:///bild.jpg"), DossierCard("Was ist I?", "Strom"), DossierCard())
        TestBackend.signInNewUser(mapOf("name" to "Anna"))
        var code: String? = null
        repo.shareCards("Grundlagen", cards, "Anna") { code = it }
        TestBackend.idle()
        assertNotNull(code)

        // A second sign-in switches to a new user, who redeems the code with a leading space and
        // in lower case, which must still match.
        TestBackend.signInNewUser()
        var redeemed: Pair<Int, String>? = null
        repo.redeemCards(key, " " + code!!.lowercase(), { n, owner -> redeemed = n to owner }, { throw AssertionError(it) })
        TestBackend.idle()
        assertEquals(2 to "Anna", redeemed)
        var listed: List<DossierItem> = emptyList()
        repo.list(key) { listed = it }
        TestBackend.idle()
        // The redeemed copy lands under the redeemer's key as one item whose title has the owner's
        // name appended.
        assertEquals("Grundlagen (von Anna)", listed.single().title)
        assertEquals(cards.take(2), listed.single().cards)

        var error: String? = null
        // An unknown code reaches only the error callback, with this message.
        repo.redeemCards(key, "00000", { _, _ -> throw AssertionError("no set") }, { error = it })
        TestBackend.idle()
        assertEquals("Kein geteiltes Set mit diesem Code gefunden.", error)
    }

    @Test
    fun lerndokuNumbersCountUp() {
        val uid = TestBackend.signInNewUser()
        val numbers = mutableListOf<Int>()
        // A fresh repository each time still counts on, since the counter lives in the user
        // document as ldCounter.
        repeat(2) { DossierRepository().nextLerndokuNr { numbers += it }; TestBackend.idle() }
        assertEquals(listOf(1, 2), numbers)
        assertEquals(2L, TestBackend.user(uid).getLong("ldCounter"))
    }
}
