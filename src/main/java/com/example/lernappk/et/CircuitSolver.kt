/*
 * Solves a circuit with exactly one voltage source using modified nodal analysis. Each other
 * component's impedance at the given frequency is inverted to an admittance and stamped into a
 * complex matrix. The source adds one extra row and column for its current, and Gauss-Jordan
 * elimination returns the node voltages plus that current. Inputs with no source, several sources,
 * no elements, a shorted source or a lead ending at an otherwise unused node are rejected first.
 * After solving, branch values, powers and total impedance are derived, and results that look open
 * or shorted become messages.
 */
package com.example.lernappk.et

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

// =======================================================================
//  Schaltungsberechnung nach dem Knotenpotenzialverfahren mit komplexen
//  Spannungen und komplexen Admittanzen (Y = 1/Z).
//  Bezugsknoten ist der Minus-Pol (b) der einzigen Spannungsquelle.
// =======================================================================

// ---------------------------------------------------------------------
//  Komplexe Arithmetik
// ---------------------------------------------------------------------
private fun cadd(a: Cx, b: Cx) = Cx(a.re + b.re, a.im + b.im)
private fun csub(a: Cx, b: Cx) = Cx(a.re - b.re, a.im - b.im)
private fun cmul(a: Cx, b: Cx) = Cx(a.re * b.re - a.im * b.im, a.re * b.im + a.im * b.re)
private fun cdiv(a: Cx, b: Cx): Cx {
    val d = b.re * b.re + b.im * b.im
    // Multiplies by the conjugate of b and divides by |b|².
    return Cx((a.re * b.re + a.im * b.im) / d, (a.im * b.re - a.re * b.im) / d)
}
private fun cinv(a: Cx) = cdiv(Cx(1.0, 0.0), a)
private fun cabs(a: Cx) = hypot(a.re, a.im)
/**
 * Returns the angle in degrees, between -180 and 180.
 */
private fun cphase(a: Cx): Double = atan2(a.im, a.re) * 180.0 / PI

// ---------------------------------------------------------------------
//  Lineares Gleichungssystem mit komplexen Einträgen (Gauß-Jordan)
// ---------------------------------------------------------------------
private fun solveLinear(cxs: Array<Array<Cx>>, z: Array<Cx>): Array<Cx>? {
    val n = cxs.size
    // The augmented copy keeps the caller's arrays unchanged, and column n holds the right-hand
    // side.
    val a = Array(n) { r -> Array(n + 1) { c -> if (c < n) cxs[r][c] else z[r] } }
    for (k in 0 until n) {
        var best = k
        // Partial pivoting picks the row with the largest magnitude in column k to limit rounding
        // error.
        for (r in k + 1 until n) if (cabs(a[r][k]) > cabs(a[best][k])) best = r
        // A pivot below 1e-12 counts as singular, and the caller turns null into a "not solvable"
        // message.
        if (cabs(a[best][k]) < 1e-12) return null                   // Matrix singulär
        val tmp = a[k]; a[k] = a[best]; a[best] = tmp
        val piv = a[k][k]
        // The pivot row is scaled so its pivot becomes 1. The rows above and below are then
        // cleared, so column n ends up holding the solution directly.
        for (c in k..n) a[k][c] = cdiv(a[k][c], piv)
        for (r in 0 until n) if (r != k) {
            val f = a[r][k]
            if (cabs(f) < 1e-15) continue
            for (c in k..n) a[r][c] = csub(a[r][c], cmul(f, a[k][c]))
        }
    }
    return Array(n) { a[it][n] }
}

// ---------------------------------------------------------------------
//  Impedanz eines Bauteils bei Kreisfrequenz w
// ---------------------------------------------------------------------
private fun impedance(c: SolverComp, w: Double): Cx = when (c.type) {
    "switch" -> if (!c.closed) Cx(1e12, 0.0) else Cx(1e-6, 0.0)
    "C" -> { val C = c.value * 1e-6; if (C > 0 && w > 0) Cx(0.0, -1.0 / (w * C)) else Cx(0.0, -1e12) }
    "L" -> if (w * c.value != 0.0) Cx(0.0, w * c.value) else Cx(1e-6, 0.0)  // R = 0, nur Xl
    "R", "lamp" -> Cx(maxOf(1e-6, c.value), 0.0)
    "volt" -> Cx(1e12, 0.0)                                          // ideales Voltmeter: fast kein Strom
    "meter" -> Cx(1e-6, 0.0)
    else -> Cx(1e-6, 0.0)
}

// ---------------------------------------------------------------------
//  Hauptberechnung.
// ---------------------------------------------------------------------
fun solveCircuit(components: List<SolverComp>, nodeCount: Int, frequency: Double = 50.0): SolveResult {
    val sources = components.filter { it.type == "source" }
    if (sources.size != 1) return SolveResult(
        false,
        if (sources.isEmpty()) "Keine Quelle \u2014 f\u00fcge eine Spannungsquelle ein."
        else "Aktuell ist genau EINE Quelle m\u00f6glich."
    )
    val elements = components.filter { it.type != "source" }
    if (elements.isEmpty()) return SolveResult(false, "Noch keine Bauteile angeschlossen.")
    val src = sources[0]
    if (src.a == src.b) return SolveResult(false, "Quelle ist kurzgeschlossen \u2014 beide Anschl\u00fcsse h\u00e4ngen am selben Punkt.")
    // hängende Leitung?
    val deg = HashMap<Int, Int>()
    // Counts how many component terminals touch each node. A component whose two ends share a node
    // adds 2 there.
    for (cc in components) { deg[cc.a] = (deg[cc.a] ?: 0) + 1; deg[cc.b] = (deg[cc.b] ?: 0) + 1 }
    // A node touched only once means that lead connects to nothing else.
    val dangling = components.firstOrNull { (deg[it.a] == 1) || (deg[it.b] == 1) }
    if (dangling != null) return SolveResult(false,
        "${dangling.label.ifEmpty { dangling.type }} ist an einem Anschluss nicht verbunden \u2014 verbinde beide Enden.")

    val w = 2.0 * PI * frequency
    val reactive = elements.any { it.type == "L" || it.type == "C" }

    // Knotennetz: Bezugsknoten = Minus-Pol der Quelle (b); alles andere aufgereiht
    val gnd = src.b
    // Row numbers skip ground. For example, with nodeCount 4 and gnd 2, nodes 0, 1 and 3 map to
    // rows 0, 1 and 2, and row 3 holds the source.
    val nodes = (0 until nodeCount).filter { it != gnd }
    val idx = HashMap<Int, Int>(); nodes.forEachIndexed { i, n -> idx[n] = i }
    val n = nodes.size
    val size = n + 1                                   // +1 für die Quellenspannung
    val Y = Array(size) { Array(size) { Cx() } }
    val rhs = Array(size) { Cx() }

    // Adds g to both diagonals and subtracts it from the off-diagonal pair. A ground terminal has
    // no row and is skipped.
    fun stampY(i: Int, j: Int, g: Cx) {
        val ii = idx[i] ?: -1; val jj = idx[j] ?: -1
        if (ii >= 0) Y[ii][ii] = cadd(Y[ii][ii], g)
        if (jj >= 0) Y[jj][jj] = cadd(Y[jj][jj], g)
        if (ii >= 0 && jj >= 0) { Y[ii][jj] = csub(Y[ii][jj], g); Y[jj][ii] = csub(Y[jj][ii], g) }
    }
    fun nodeV(node: Int, x: Array<Cx>): Cx =
        if (node == gnd) Cx() else x[idx[node]!!]

    // A component whose ends share a node carries no voltage and is not stamped. Open switches and
    // voltmeters get about 1e12 Ω, and closed ones about 1e-6 Ω, so the matrix stays solvable.
    for (cc in elements) { if (cc.a == cc.b) continue; stampY(cc.a, cc.b, cinv(impedance(cc, w))) }

    val ni = idx[src.a] ?: -1
    // The extra row forces V(a) − V(b) = src.value, with b as ground. The extra column adds the
    // source current to the current balance at node a.
    if (ni >= 0) { Y[ni][n] = cadd(Y[ni][n], Cx(1.0, 0.0)); Y[n][ni] = cadd(Y[n][ni], Cx(1.0, 0.0)) }
    rhs[n] = Cx(src.value, 0.0)

    val x = solveLinear(Y, rhs)
        ?: return SolveResult(false, "Schaltung nicht l\u00f6sbar (Kurzschluss oder offen?).")

    // Zweigdaten
    val branches = elements.map { cc ->
        val v = csub(nodeV(cc.a, x), nodeV(cc.b, x))
        val i = cdiv(v, impedance(cc, w))
        // The sign is taken from the real part, or from the imaginary part when the real part is
        // nearly zero; +1 means flow from a to b.
        val dir = if ((if (abs(i.re) > 1e-9) i.re else i.im) >= 0) 1 else -1
        Branch(cc.id, cc.type, cc.label, cabs(v), cabs(i), cphase(v), cphase(i), dir)
    }
    // x[n] is the unknown source current, and only its magnitude is used.
    val ic = cabs(x[n])                               // Strom durch die Quelle
    // For example, 230 V × 2 A = 460 VA.
    val apparentPower = src.value * ic                // Quellleistung
    // Wirkleistung in Widerständen und Lampen
    var activePower = 0.0
    for (cc in elements) if (cc.type == "R" || cc.type == "lamp") {
        // P = I²R, using the same 1e-6 Ω floor as the impedance.
        val b = branches.firstOrNull { it.id == cc.id }; if (b != null) activePower += b.imag * b.imag * maxOf(1e-6, cc.value)
    }
    val cosPhi = if (apparentPower > 0) minOf(1.0, activePower / apparentPower) else 1.0
    // For example, 230 V / 0.5 A = 460 Ω. An open switch pushes this above 1e9.
    val zTotal = if (ic > 1e-9) src.value / ic else Double.POSITIVE_INFINITY
    if (!zTotal.isFinite() || zTotal > 1e9) return SolveResult(false, "Stromkreis ist offen \u2014 die Bauteile sind nicht durchgehend verbunden.")
    if (zTotal < 1e-3) return SolveResult(false, "Kurzschluss \u2014 im Stromkreis fehlt ein begrenzender Widerstand.")
    return SolveResult(true, null, reactive, frequency, branches,
        Totals(src.value, ic, zTotal, activePower, apparentPower, cosPhi))
}

/** Induktiver Blindwiderstand X_L = 2·π·f·L. */
fun etXL(l: Double, f: Double = 50.0): Double = 2.0 * PI * f * l

/** Kapazitiver Blindwiderstand X_C = 1 / (2·π·f·C), C in µF. */
fun etXC(cuf: Double, f: Double = 50.0): Double {
    // The value is given in µF. For example, 10 µF at 50 Hz gives 1/(2π·50·1e-5) ≈ 318.3 Ω; a
    // non-positive value gives infinity.
    val C = cuf * 1e-6; return if (C > 0) 1.0 / (2.0 * PI * f * C) else Double.POSITIVE_INFINITY
}
