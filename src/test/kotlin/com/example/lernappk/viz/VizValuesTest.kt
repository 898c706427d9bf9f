/*
 * Pins the series RLC circuit values and the coil compensation values against hand-computed
 * numbers.
 */
package com.example.lernappk.viz

import org.junit.Assert.assertEquals
import org.junit.Test

class VizValuesTest {

    @Test
    fun seriesRlcValues() {
        // With 50 Hz and 0.1 H, XL = 2π·50·0.1 = 31.416. XC = 318.310 fits a capacitance of 10 µF,
        // so Z = √(100² + 286.894²) = 303.823.
        val x = RLC(230.0, 100.0, 0.1, 10.0, 50.0)
        assertEquals(31.416, x.XL, 0.001)
        assertEquals(318.310, x.XC, 0.001)
        assertEquals(303.823, x.Z, 0.001)
        assertEquals(0.7570, x.I, 0.0001)
        assertEquals(-1.2354, x.phi, 0.0001)
        assertEquals(75.702, x.UR, 0.001)
        assertEquals(240.967, x.UC, 0.001)
        assertEquals(57.308, x.P, 0.001)
        assertEquals(0.3291, x.cos, 0.0001)
        // Without a capacitor only X_L counts.
        assertEquals(Math.hypot(100.0, 31.416), RLC(230.0, 100.0, 0.1, 0.0, 50.0).Z, 0.001)
    }

    @Test
    fun coilCompensationValues() {
        // ZSp = √(10² + 31.416²) = 32.969. The remaining current is √(Iw² + (Ib − IC)²) = √(2.116²
        // + 3.0348²) = 3.6996.
        val k = coilValues(230.0, 10.0, 0.1, 50.0, 50.0)
        assertEquals(32.969, k.ZSp, 0.001)
        assertEquals(6.9762, k.ISp, 0.0001)
        assertEquals(2.1160, k.Iw, 0.0001)
        assertEquals(6.6476, k.Ib, 0.0001)
        assertEquals(3.6128, k.IC, 0.0001)
        assertEquals(3.0348, k.Ibrest, 0.0001)
        assertEquals(3.6996, k.I, 0.0001)
        assertEquals(486.68, k.P, 0.01)
        assertEquals(1528.94, k.QL, 0.01)
        assertEquals(830.95, k.QC, 0.01)
        assertEquals(697.99, k.Qrest, 0.01)
        assertEquals(1604.53, k.Svor, 0.01)
        assertEquals(850.91, k.Snach, 0.01)
        assertEquals(0.3033, k.cosVor, 0.0001)
        assertEquals(0.5719, k.cosNach, 0.0001)
    }
}
