package com.example.lernappk.et

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CircuitSolverTest {

    @Test
    fun seriesRlAt50HzGivesCurrentImpedanceAndPowerFactor() {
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
    fun circuitWithoutSourceReportsIt() {
        val r = solveCircuit(listOf(SolverComp("R1", "R", 100.0, 0, 1)), nodeCount = 2)
        assertFalse(r.ok)
        assertEquals("Keine Quelle \u2014 f\u00fcge eine Spannungsquelle ein.", r.error)
    }
}
