/*
 * Checks PrimarData's catalog. The first test covers which subjects each class level offers and in
 * what order. The second covers which question generators a subject offers at a given level. The
 * last one runs every offered generator and checks that its items are well-formed, and that the
 * generators offered across all levels together equal the full `GENERATOREN` registry.
 */
package com.example.lernappk.primar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PrimarDataTest {
    /**
     * Both helpers return keys in catalog order, which matters because the tests compare whole
     * lists.
     */
    private fun faecher(k: Int) = PrimarData.faecherFuerKlasse(k).map { it.key }
    private fun gens(fach: String, k: Int) = PrimarData.generatorenFuerFachKlasse(fach, k).map { it.key }
    /**
     * These are all class levels: primary, Sek and Realschule lists concatenated.
     */
    private val alleKlassen = PrimarData.KLASSEN + PrimarData.SEK_KLASSEN + PrimarData.REAL_KLASSEN

    @Test
    fun subjectsPerLevel() {
        assertEquals(listOf("deutsch", "mathematik", "nmg", "uhrzeit"), faecher(1))
        assertEquals(listOf("deutsch", "mathematik", "nmg", "englisch", "medien"), faecher(3))
        assertEquals(listOf("deutsch", "mathematik", "nmg", "englisch", "franzoesisch", "medien"), faecher(5))
        val ober = listOf("deutsch", "mathematik", "franzoesisch", "englisch", "nt", "rzg", "wah", "medien")
        assertEquals(ober, faecher(7))
        // Level 7 and level 19 must give the identical subject list, order included.
        assertEquals(ober, faecher(19))
    }

    @Test
    fun generatorsPerLevelAndYear() {
        assertEquals(listOf("vok_englisch"), gens("englisch", 3))
        assertEquals(listOf("vok_franzoesisch"), gens("franzoesisch", 5))
        assertTrue("addition" in gens("mathematik", 1))
        assertFalse("einmaleins" in gens("mathematik", 1))
        assertTrue("prozent" in gens("mathematik", 6))
        // Sek year 1 and 2 (K7, K8), Realschule year 3 (K19)
        assertTrue("terme_zusammenfassen" in gens("mathematik", 7))
        assertFalse("prozentsatz" in gens("mathematik", 7))
        assertTrue("prozentsatz" in gens("mathematik", 8))
        assertFalse("pythagoras" in gens("mathematik", 8))
        assertTrue("r_flaeche_rechteck" in gens("mathematik", 19))
        assertFalse("terme_zusammenfassen" in gens("mathematik", 19))
        // Level 17 must not offer the primary-school "addition" generator.
        assertFalse("addition" in gens("mathematik", 17))
        assertEquals(listOf("nt_oberstufe"), gens("nt", 18))
        assertEquals(listOf("vok_englisch", "englisch_oberstufe"), gens("englisch", 7))
    }

    @Test
    fun everyGeneratorIsOfferedAndGivesValidItems() {
        val angeboten = mutableSetOf<String>()
        // The loop walks every level, then every subject of that level, then every generator of
        // that subject.
        for (k in alleKlassen) for (fach in faecher(k)) for (g in PrimarData.generatorenFuerFachKlasse(fach, k)) {
            angeboten += g.key
            val gen = PrimarData.getGenerator(g.key)!!
            // 25 items are requested for level k, but only a non-empty result is required, not the
            // count.
            val items = gen.gen(k, 25)
            assertTrue(g.key, items.isNotEmpty())
            for (a in items) {
                assertTrue(g.key, a.frage.isNotBlank())
                // Multiple-choice items need at least two answers.
                if (gen.typ == "mc") assertTrue("${g.key}: $a", a.antworten.size >= 2)
                // Items with answers need a valid correct index and no duplicate answers. Items
                // without answers are free-text and need a non-blank solution.
                if (a.antworten.isNotEmpty()) {
                    assertTrue("${g.key}: $a", a.richtig in a.antworten.indices)
                    assertEquals("${g.key}: $a", a.antworten.size, a.antworten.toSet().size)
                } else assertTrue("${g.key}: $a", a.loesung.isNotBlank())
                // A negative `clockHour` means the item has no clock. Otherwise the clock time
                // must lie in 1..12 and 0..59, and the item must have answers, since
                // `antworten[richtig]` is read.
                if (a.clockHour >= 0) {
                    assertTrue("${g.key}: $a", a.clockHour in 1..12 && a.clockMinute in 0..59)
                    assertTrue(a.antworten[a.richtig].isNotBlank())
                }
            }
        }
        // Set equality requires every registered generator to be offered for some level and
        // subject, and nothing to be offered outside the registry.
        assertEquals(PrimarData.GENERATOREN.keys, angeboten)
    }
}
