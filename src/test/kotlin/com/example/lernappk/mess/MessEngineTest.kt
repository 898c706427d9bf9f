/*
 * Tests the measurement-circuit engine. For every task category it generates random tasks, builds
 * a scene, wires it the textbook way and runs `evaluate`, then checks each meter reading against
 * the task's solution text. Further tests cover a wrong meter range or mode, an ohmmeter on a live
 * circuit, fault injection read by the ohmmeter, and grid-routed wires that must keep off the
 * scene's obstacle rectangles. Wires are pairs of terminal names such as "L1", "N", "c0_a" or
 * "m0_com". Meter functions are passed as one string per meter, in meter order.
 */
package com.example.lernappk.mess

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric: kotlin.random.Random probes android.os.Build in whatever class loader runs it first;
// outside the sandbox that breaks every later Robolectric test in the JVM.
@RunWith(RobolectricTestRunner::class)
class MessEngineTest {

    /** The textbook wiring: ammeter in series (or before the parallel branches), voltmeter across the last part. */
    private fun correctWiring(kat: String, a: MessAufgabe, scene: MScene): Pair<List<Pair<String, String>>, List<String>> {
        // Wires are collected as pairs of terminal names. `fns` holds one function string per
        // meter in the scene and defaults to "off", so any meter the wiring does not use stays
        // idle.
        val w = mutableListOf<Pair<String, String>>()
        val fns = MutableList(scene.meters.size) { "off" }
        val n = scene.comps.size
        // Resistance tasks get only the ohmmeter's leads across component 0, with no source
        // connection, and return early.
        if (kat == "widerstand") {
            w += "m0_com" to "c0_a"; w += "m0_v" to "c0_b"; fns[0] = "ohm"
            return w to fns
        }
        // Only a source type of exactly "DC" selects "dc"; every other type, including "NONE",
        // selects "ac".
        val mode = if (a.quelle.typ == "DC") "dc" else "ac"
        val amp = "strom" in a.messziel
        // `head` is the node that feeds the components: the ammeter's com terminal when a current
        // is measured, otherwise L1 directly. For example, messziel ["strom", "spannung"] makes
        // meter 0 the ammeter and meter 1 the voltmeter.
        val head = if (amp) "m0_com" else "L1"
        // The "ma_" range is chosen only when the title contains "mA". For example, a DC task
        // titled with "mA" gets "ma_dc", and any other gets "a_dc" or "a_ac".
        if (amp) { w += "L1" to "m0_a"; fns[0] = (if (a.titel.contains("mA")) "ma_" else "a_") + mode }
        if (kat == "parallel") {
            // In parallel, every component runs from `head` to N, so the ammeter carries the total
            // current of all branches.
            for (i in 0 until n) { w += head to "c${i}_a"; w += "c${i}_b" to "N" }
        } else {
            // In series the components form one chain. With n = 3 the wires are head–c0_a,
            // c0_b–c1_a, c1_b–c2_a and c2_b–N.
            w += head to "c0_a"
            for (i in 1 until n) w += "c${i - 1}_b" to "c${i}_a"
            w += "c${n - 1}_b" to "N"
        }
        if ("spannung" in a.messziel) {
            // The voltmeter is meter 1 when meter 0 is already the ammeter, otherwise meter 0. It
            // always sits across the last component and is set to "vdc" or "vac".
            val v = if (amp) 1 else 0
            w += "m${v}_v" to "c${n - 1}_a"; w += "m${v}_com" to "c${n - 1}_b"; fns[v] = "v$mode"
        }
        return w to fns
    }

    /** The solution quotes the reading ("= 1,23 A"), give or take the last rounded digit. */
    private fun quoted(loesung: String, reading: String): Boolean {
        // The reading must be "number unit" with exactly one space. With no space, the
        // destructuring's second component throws IndexOutOfBoundsException, so a bare "OL" cannot
        // be passed here.
        val (num, unit) = reading.split(" ")
        val v = num.replace(',', '.').toDouble()
        // The pattern matches "= " followed by a decimal with an optional comma fraction, then the
        // escaped unit. The `(?!\w)` lookahead stops the unit from matching the start of a longer
        // word. With a tolerance of 0.011, the reading "1,23 A" accepts "= 1,22 A" but rejects "=
        // 1,20 A".
        return Regex("= (\\d+(?:,\\d+)?) " + Regex.escape(unit) + "(?!\\w)").findAll(loesung)
            .any { Math.abs(it.groupValues[1].replace(',', '.').toDouble() - v) < 0.011 }
    }

    @Test
    fun correctWiringOfEveryCategoryReproducesTheSolution() {
        // Each category is exercised with 30 freshly generated tasks, because `gen()` gives
        // different values each time.
        for (kat in MESS_KATEGORIEN) repeat(30) {
            val a = kat.gen()
            val scene = buildScene(a)
            val (wires, fns) = correctWiring(kat.id, a, scene)
            val reads = evaluate(a, scene, wires, fns).readings
            // In the fault category, the first meter's text is checked against the injected fault
            // of component 0 instead of being looked up in the solution.
            if (kat.id == "fehler") {
                val fault = a.bauteile[0].fehler
                val txt = reads[0].txt
                when (fault) {
                    "unterbruch" -> assertEquals("0,00 A", txt)
                    "kurzschluss" -> assertEquals("SICHERUNG", txt)
                    else -> assertTrue(a.loesung, a.loesung.contains("Gemessen nur $txt"))
                }
                // `diagnose.richtig` must be the fault's position in this fixed list. For example,
                // "hochohmig" must be 2, and any unlisted fault gives -1, which fails.
                assertEquals(listOf("unterbruch", "kurzschluss", "hochohmig").indexOf(fault), a.diagnose!!.richtig)
                // This ends only the current repeat iteration, so the loop continues with the next
                // generated task.
                return@repeat
            }
            fns.forEachIndexed { i, fn ->
                val txt = reads[i].txt
                // In the "blind" category, voltmeters must show the fixed text "230 V" rather than
                // a value quoted in the solution.
                if (kat.id == "blind" && fn.startsWith("v")) assertEquals("230 V", txt)
                else assertTrue("${kat.id} $fn: $txt / ${a.loesung}", quoted(a.loesung, txt))
            }
        }
    }

    @Test
    fun wrongRangeOrPoweredOhmmeterIsFlagged() {
        // One 100 Ω resistor on a 230 V, 50 Hz AC source with one meter. The expected current is
        // 230 / 100 = 2.3 A.
        val a = MessAufgabe("t", 1, MessQuelle("AC", 230.0, 50.0), listOf(MessBauteil("R", "R", 100.0, "Ω")),
            1, listOf("strom"), "", "", "")
        val scene = buildScene(a)
        // The ammeter sits in series: L1 → m0_a, m0_com → resistor → N.
        val wires = listOf("L1" to "m0_a", "m0_com" to "c0_a", "c0_b" to "N")
        // 2.3 A on the 400 mA range.
        val ol = evaluate(a, scene, wires, listOf("ma_ac")).readings[0]
        // Overrange shows "OL" and also sets the reading's fault flag.
        assertEquals("OL", ol.txt); assertTrue(ol.fault)
        // The same wiring on the "a_ac" range shows the value itself, with one decimal.
        assertEquals("2,3 A", evaluate(a, scene, wires, listOf("a_ac")).readings[0].txt)
        // DC setting on an AC source reads zero.
        assertEquals("0,00 A", evaluate(a, scene, wires, listOf("a_dc")).readings[0].txt)
        // Ohms with the source on.
        val r = evaluate(a, scene, listOf("m0_com" to "c0_a", "m0_v" to "c0_b"), listOf("ohm"))
        assertEquals("Err", r.readings[0].txt); assertTrue(r.fb.any { it.bad })
        // A voltmeter that reads beside it leaves the error in place.
        val two = a.copy(geraete = 2)
        // The resistor is powered from L1 to N, while meter 0 (ohm) and meter 1 (vac) both sit
        // across it.
        val rv = evaluate(two, buildScene(two), listOf("L1" to "c0_a", "c0_b" to "N", "m0_com" to "c0_a", "m0_v" to "c0_b",
            "m1_v" to "c0_a", "m1_com" to "c0_b"), listOf("ohm", "vac")).readings
        // Readings come back in meter order: the ohmmeter keeps "Err" while the voltmeter shows
        // the full 230 V.
        assertEquals(listOf("Err", "230 V"), rv.map { it.txt })
    }

    @Test
    fun ohmmeterShowsTheInjectedFault() {
        // The helper builds an unpowered ("NONE") task with one 100 Ω resistor carrying an
        // optional fault and fault value, and returns meter 0's text.
        fun ohm(fehler: String?, fehlerWert: Double? = null): String {
            val a = MessAufgabe("t", 1, MessQuelle("NONE", 0.0, 50.0), listOf(MessBauteil("R", "R", 100.0, "Ω", fehler, fehlerWert)),
                1, listOf("widerstand"), "", "", "")
            return evaluate(a, buildScene(a), listOf("m0_com" to "c0_a", "m0_v" to "c0_b"), listOf("ohm")).readings[0].txt
        }
        // An intact resistor shows its nominal value.
        assertEquals("100 Ω", ohm(null))
        // An open circuit reads as overrange.
        assertEquals("OL", ohm("unterbruch"))
        // A short reads as zero.
        assertEquals("0 Ω", ohm("kurzschluss"))
        // A high-resistance fault shows `fehlerWert` (470) instead of the nominal 100.
        assertEquals("470 Ω", ohm("hochohmig", 470.0))
    }

    @Test
    fun gridRouteStaysOffTheObstacles() {
        // A "leistung" task is used, and the terminal lookups below require its scene to contain
        // m0 and m1.
        val scene = buildScene(MESS_KATEGORIEN.first { it.id == "leistung" }.gen())
        val obs = sceneObstacles(scene)
        // The blocked grid is derived from the obstacle rectangles, while the crossing check below
        // tests the rectangles themselves.
        val blk = buildBlocked(obs)
        for ((from, to) in listOf("L1" to "m0_a", "L1" to "c0_b", "m0_a" to "c0_a", "m1_v" to "N", "m0_com" to "c0_b")) {
            val a = scene.terms[from]!!; val b = scene.terms[to]!!
            // The route is a list of (x, y) corner points.
            val route = gridRoute(a.x, a.y, b.x, b.y, blk)
            // A route must start and end exactly on the two terminals' coordinates.
            assertEquals(a.x to a.y, route.first()); assertEquals(b.x to b.y, route.last())
            for (k in 1 until route.size) {
                val (x0, y0) = route[k - 1]; val (x1, y1) = route[k]
                // Every segment must be horizontal or vertical.
                assertTrue("$from-$to not Manhattan", x0 == x1 || y0 == y1)
                // Each segment is sampled at 51 points, both ends included, with `s / 50f` keeping
                // the step fractional.
                for (s in 0..50) {
                    val x = x0 + (x1 - x0) * s / 50f; val y = y0 + (y1 - y0) * s / 50f
                    // The last few units next to a terminal may enter its own strip.
                    if (Math.hypot((x - a.x).toDouble(), (y - a.y).toDouble()) < 15 ||
                        Math.hypot((x - b.x).toDouble(), (y - b.y).toDouble()) < 15) continue
                    // The comparisons are strict, so a point lying exactly on a rectangle's edge
                    // does not count as a crossing.
                    assertFalse("$from-$to crosses at $x,$y", obs.any { x > it.x0 && x < it.x1 && y > it.y0 && y < it.y1 })
                }
            }
        }
    }
}
