/*
 * Feeds small netlists to solveCircuit and checks either the solved totals and branch voltages or
 * the German error text it reports instead. Each SolverComp gives an id, a type, a value and two
 * node numbers, and nodeCount tells the solver how many nodes exist. Frequency is passed only
 * where it differs from the default the other tests rely on.
 */
package com.example.lernappk.et

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CircuitSolverTest {

    @Test
    fun seriesRlAt50HzGivesCurrentImpedanceAndPowerFactor() {
        // At 50 Hz the 0.1 H coil has 2π·50·0.1 ≈ 31.42 Ω, so Z = √(100² + 31.42²) ≈ 104.82 Ω, I =
        // 230 / 104.82 ≈ 2.194 A and cos φ = 100 / 104.82 ≈ 0.954.
        val r = solveCircuit(
            listOf(
                SolverComp("U", "source", 230.0, 1, 0),
                SolverComp("R1", "R", 100.0, 1, 2),
                SolverComp("L1", "L", 0.1, 2, 0)
            ),
            nodeCount = 3
        )
        assertTrue(r.error, r.ok)
        val t = r.totals!!
        assertEquals(2.194, t.itot, 0.001)
        assertEquals(104.82, t.zges, 0.01)
        assertEquals(0.954, t.cosphi, 0.001)
    }

    @Test
    fun atZeroHertzACoilConductsAndACapacitorBlocks() {
        fun solve(type: String) = solveCircuit(
            listOf(SolverComp("U", "source", 12.0, 1, 0), SolverComp("R1", "R", 100.0, 1, 2), SolverComp("X", type, 0.1, 2, 0)),
            nodeCount = 3, frequency = 0.0
        )
        val rl = solve("L")
        assertTrue(rl.error, rl.ok)
        // At 0 Hz the coil acts as a plain wire, leaving 12 V / 100 Ω = 0.12 A, while the
        // capacitor blocks DC and the loop counts as open.
        assertEquals(0.12, rl.totals!!.itot, 0.001)
        assertTrue(solve("C").error.orEmpty().startsWith("Stromkreis ist offen"))
    }

    @Test
    fun circuitWithoutSourceReportsIt() {
        val r = solveCircuit(listOf(SolverComp("R1", "R", 100.0, 0, 1)), nodeCount = 2)
        assertFalse(r.ok)
        assertEquals("Keine Quelle \u2014 f\u00fcge eine Spannungsquelle ein.", r.error)
    }

    @Test
    fun brokenCircuitsAreReportedInsteadOfSolved() {
        // Asserts that solving fails and returns its message; nodes defaults to 3.
        fun err(vararg c: SolverComp, nodes: Int = 3) = solveCircuit(c.toList(), nodes).let { assertFalse(it.ok); it.error!! }
        val src = SolverComp("U", "source", 230.0, 1, 0)
        val r = SolverComp("R1", "R", 100.0, 1, 0, label = "R1")
        // Two sources are refused with this message.
        assertEquals("Aktuell ist genau EINE Quelle m\u00f6glich.", err(src, src.copy(id = "U2"), r))
        // A source with both ends on node 1 is shorted.
        assertTrue(err(src.copy(b = 1), r).startsWith("Quelle ist kurzgeschlossen"))
        // R2 hangs on node 2 with nothing else there.
        assertTrue(err(src, r, SolverComp("R2", "R", 50.0, 1, 2, label = "R2")).startsWith("R2 ist an einem Anschluss nicht verbunden"))
        // An open switch in series leaves the loop open.
        assertTrue(err(src, SolverComp("R1", "R", 100.0, 1, 2), SolverComp("S1", "switch", 0.0, 2, 0, closed = false))
            .startsWith("Stromkreis ist offen"))
        // A closed switch straight across the source is a short; switches count as closed unless
        // closed = false is given.
        assertTrue(err(src, SolverComp("S1", "switch", 0.0, 1, 0), nodes = 2).startsWith("Kurzschluss"))
    }

    @Test
    fun seriesRcSplitsTheVoltageByReactance() {
        // The values match C read as 10 µF: X_C = 1 / (2π·50·10⁻⁵) ≈ 318.3 Ω, Z ≈ 333.6 Ω and I ≈
        // 0.689 A, so U_R ≈ 68.93 V and U_C ≈ 219.43 V. These add up to 230 V only as phasors:
        // √(68.93² + 219.43²) ≈ 230.
        val r = solveCircuit(
            listOf(
                SolverComp("U", "source", 230.0, 1, 0),
                SolverComp("R1", "R", 100.0, 1, 2),
                SolverComp("C1", "C", 10.0, 2, 0)
            ),
            nodeCount = 3
        )
        assertTrue(r.error, r.ok && r.ac)
        assertEquals(219.43, r.branches.first { it.id == "C1" }.vmag, 0.01)
        assertEquals(68.93, r.branches.first { it.id == "R1" }.vmag, 0.01)
    }
}
