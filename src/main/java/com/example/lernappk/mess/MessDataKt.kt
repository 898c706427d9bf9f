/*
 * Builds randomized measurement exercises for a circuits trainer. Each generator picks a circuit
 * variant and component values at random, then computes the expected reading with Ohm's law or
 * with the AC reactance and impedance formulas. It packs the values, wiring hints and a formatted
 * solution into a MessAufgabe. MESS_KATEGORIEN binds each category id to one generator by function
 * reference, and getMessKategorie looks a category up by that id. The generators share only the
 * helpers rnd and nf and keep no state between calls, so every call yields an independent task.
 */
package com.example.lernappk.mess

import kotlin.math.PI
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Category ids must stay distinct because getMessKategorie returns the first match. The last
 * argument is the generator function that builds a new MessAufgabe each time it is invoked.
 */
val MESS_KATEGORIEN: List<MessKategorie> = listOf(
    MessKategorie("strom-reihe", "Strommessung (Reihe)", "Amperemeter in Serie · I = U/R", "a", ::genStromReihe),
    MessKategorie("spannung", "Spannungsmessung", "Voltmeter parallel · Spannungsteiler", "v", ::genSpannungTeiler),
    MessKategorie("leistung", "Leistung (U · I)", "Strom + Spannung gleichzeitig · P", "p", ::genLeistung),
    MessKategorie("widerstand", "Widerstandsmessung (Spannungsfrei)", "Ohmmeter · Quelle aus", "ohm", ::genWiderstand),
    MessKategorie("reihe", "Reihenschaltung", "R1 + R2 in Reihe · Gesamtstrom", "reihe", ::genReihe),
    MessKategorie("parallel", "Parallelschaltung", "R1 ∥ R2 · Gesamtstrom", "parallel", ::genParallel),
    MessKategorie("blind", "Spule & Kondensator (AC)", "X_L / X_C · Strom an Wechselspannung", "lc", ::genBlindwiderstand),
    MessKategorie("fehler", "Fehlersuche", "Defekt durch Messen finden & diagnostizieren", "warn", ::genFehler),
)

// Rundet auf zwei Nachkommastellen und schreibt ein Dezimalkomma.
private fun nf(v: Double): String {
    // Scaling by 100 before Math.round keeps two decimals: 0.52272 becomes 52.272, rounds to 52
    // and gives 0.52.
    val r = Math.round(v * 100.0) / 100.0
    // Whole results print without a fraction, so 115.0 becomes "115". Only the non-whole branch
    // swaps the point for a comma, which turns 0.52 into "0,52".
    return if (r == kotlin.math.floor(r)) r.toLong().toString() else r.toString()
        .replace('.', ',')
}
/**
 * Picks one element uniformly at random. An empty list would make Random.nextInt(0) throw, and
 * every call site here passes a non-empty literal list.
 */
private fun <T> rnd(list: List<T>): T = list[Random.nextInt(list.size)]

// ---- Strommessung (Amperemeter in Serie) ----
private fun genStromReihe(): MessAufgabe {
    // There are six equally likely variants. "ma" and "ma-dc" share the first branch, so the
    // milliampere task comes up one time in three and the single-resistor AC fallback one time in
    // six.
    val kind = rnd(listOf("r-ac", "r-dc", "2r", "rl", "ma", "ma-dc"))

    // Kleiner-Strom-Variante (mA): Amperemeter auf den mA-Bereich.
    if (kind == "ma" || kind == "ma-dc") {
        val dc = kind == "ma-dc"
        // DC draws 24 or 48 V and uses small resistors. AC stays at 230 V and uses kilo-ohm
        // resistors, so both cases keep the current in the milliampere range.
        val v = if (dc) rnd(listOf(24.0, 48.0)) else 230.0
        val r = rnd(if (dc) listOf(220.0, 330.0, 470.0, 680.0) else listOf(1500.0, 2200.0, 3300.0, 4700.0, 6800.0))
        // Example: 24 V over 220 Ω gives 0.10909 A. This shows as "0,11" A and, scaled by 1000, as
        // "109,09" mA in the solution.
        val i = v / r
        // Only this variant asks for the answer in mA. The solution text states both units.
        return MessAufgabe(
            titel = "Strommessung – kleiner Strom (mA" + (if (dc) ", DC" else "") + ")",
            schwierigkeit = 2,
            quelle = MessQuelle(if (dc) "DC" else "AC", v, 50.0),
            bauteile = listOf(MessBauteil("R", "R", r, "Ω")),
            geraete = 1,
            messziel = listOf("strom"),
            beschreibung = "Miss den (kleinen) Strom durch R = " + r.toInt() + " Ω an " + v.toInt() +
                " V " + (if (dc) "=" else "~") + ". Tipp: Amperemeter auf den mA-Bereich (" + (if (dc) "mA=" else "mA~") + ").",
            frage = "Wie gross ist der Strom (in mA)?",
            loesung = "I = U/R = " + v.toInt() + "/" + r.toInt() + " = " + nf(i) + " A = " + nf(i * 1000) + " mA",
        )
    }

    if (kind == "r-dc") {
        // Example: 12 V over 100 Ω gives 0.12 A, and 48 V over 10 Ω gives 4.8 A.
        val vdc = rnd(listOf(12.0, 24.0, 48.0))
        val r = rnd(listOf(10.0, 12.0, 22.0, 33.0, 47.0, 68.0, 100.0))
        return MessAufgabe(
            titel = "Strommessung DC – ein Widerstand",
            schwierigkeit = 1,
            quelle = MessQuelle("DC", vdc, 50.0),
            bauteile = listOf(MessBauteil("R", "R", r, "Ω")),
            geraete = 1,
            messziel = listOf("strom"),
            beschreibung = "Miss den Strom durch R = " + r.toInt() + " Ω an " + vdc.toInt() +
                " V Gleichspannung (=). Amperemeter in REIHE.",
            frage = "Wie gross ist der Gleichstrom I durch R?",
            loesung = "I = U / R = " + vdc.toInt() + " V / " + r.toInt() + " Ω = " + nf(vdc / r) + " A",
        )
    }
    if (kind == "rl") {
        // Reihe R + Spule L, 230 V !
        val r = rnd(listOf(47.0, 68.0, 100.0, 150.0))
        // Inductance values are in henry, matching the "H" unit passed to MessBauteil below.
        val l = rnd(listOf(0.1, 0.15, 0.2, 0.3))
        // Inductive reactance at the fixed 50 Hz: L = 0.1 H gives X_L = 2π·50·0.1 ≈ 31.42 Ω.
        val xl = 2 * PI * 50 * l
        // Resistance and reactance combine as right-angle components, not by plain addition. With
        // R = 100 Ω, Z = √(100² + 31.42²) ≈ 104.82 Ω.
        val z = sqrt(r * r + xl * xl)
        // The 230 V is written literally here and must match the MessQuelle below. I = 230 /
        // 104.82 ≈ 2.19 A.
        val i = 230.0 / z
        return MessAufgabe(
            titel = "Strommessung – Widerstand + Spule",
            schwierigkeit = 3,
            quelle = MessQuelle("AC", 230.0, 50.0),
            bauteile = listOf(MessBauteil("R", "R", r, "Ω"), MessBauteil("L", "L", l, "H")),
            geraete = 1,
            messziel = listOf("strom"),
            beschreibung = "R = " + r.toInt() + " Ω und Spule L = " + nf(l) + " H in REIHE an 230 V, 50 Hz."
                + " Beide hintereinander, Amperemeter in Reihe.",
            frage = "Wie gross ist der Strom I durch R und L?",
            loesung = "X_L = " + nf(xl) + " Ω → Z = √(R²+X_L²) = " + nf(z) + " Ω → I = U/Z = " + nf(i) + " A",
        )
    }
    if (kind == "2r") {
        // Reihe zweier Widerstaende, 230 V !
        val r1 = rnd(listOf(47.0, 68.0, 100.0, 150.0))
        // Both values come from the same list and are drawn independently, so R1 and R2 may be
        // equal.
        val r2 = rnd(listOf(47.0, 68.0, 100.0, 150.0))
        val rges = r1 + r2
        // Example: 100 Ω + 150 Ω = 250 Ω, so I = 230 / 250 = 0.92 A. All list values are whole, so
        // toInt on rges in the solution loses nothing.
        val i = 230.0 / rges
        return MessAufgabe(
            titel = "Strommessung – zwei Widerstände in Reihe",
            schwierigkeit = 2,
            quelle = MessQuelle("AC", 230.0, 50.0),
            bauteile = listOf(MessBauteil("R1", "R", r1, "Ω"), MessBauteil("R2", "R", r2, "Ω")),
            geraete = 1,
            messziel = listOf("strom"),
            beschreibung = "R1 = " + r1.toInt() + " Ω und R2 = " + r2.toInt() + " Ω in REIHE an 230 V."
                + " Beide hintereinander verdrahten, Amperemeter in Reihe.",
            frage = "Wie gross ist der Strom I?",
            loesung = "Rges = R1 + R2 = " + rges.toInt() + " Ω → I = U/Rges = " + nf(i) + " A",
        )
    }
    // r-ac: 230 V !
    val r = rnd(listOf(33.0, 47.0, 68.0, 100.0, 150.0, 220.0, 330.0))
    // Example: R = 100 Ω gives I = 2.3 A, and nf prints it as "2,3".
    val i = 230.0 / r
    return MessAufgabe(
        titel = "Strommessung – ein Widerstand",
        schwierigkeit = 1,
        quelle = MessQuelle("AC", 230.0, 50.0),
        bauteile = listOf(MessBauteil("R", "R", r, "Ω")),
        geraete = 1,
        messziel = listOf("strom"),
        beschreibung = "Miss den Strom durch R = " + r.toInt() + " Ω an 230 V ~."
            + " Das Amperemeter kommt in REIHE in den Stromkreis.",
        frage = "Wie gross ist der Strom I durch R?",
        loesung = "I = U / R = 230 V / " + r.toInt() + " Ω = " + nf(i) + " A",
    )
}

// ---- Spannungsmessung (Voltmeter parallel) ----
private fun genSpannungTeiler(): MessAufgabe {
    // Spannungsteiler R1-R2 an 230 V oder R-C Reihe an 230 V ~.
    val roll = Random.nextDouble()
    // Random.nextDouble lies in [0, 1), so the RC branch is taken about 40 % of the time and the
    // resistive divider otherwise.
    if (roll < 0.4) {
        // RC-Reihe, 230 V ~.
        val r = rnd(listOf(100.0, 150.0, 220.0))
        val c = rnd(listOf(10.0, 16.0, 22.0, 33.0))
        // The capacitance is kept in µF, so it is scaled by 1e-6 before the reactance formula. C =
        // 10 µF gives X_C = 1/(2π·50·10⁻⁵) ≈ 318.31 Ω.
        val xc = 1.0 / (2 * PI * 50 * (1e-6 * c))
        val z = sqrt(r * r + xc * xc)
        // The capacitor's share of the voltage is its reactance over the total impedance. With R =
        // 100 Ω, Z ≈ 333.65 Ω and U_C ≈ 318.31·230/333.65 ≈ 219.4 V. The partial voltages add
        // geometrically, so U_R (≈ 68.9 V) plus U_C exceeds 230 V.
        val uc = xc * 230.0 / z
        return MessAufgabe(
            titel = "Spannungsmessung – über dem Kondensator (AC)",
            schwierigkeit = 3,
            quelle = MessQuelle("AC", 230.0, 50.0),
            bauteile = listOf(MessBauteil("R", "R", r, "Ω"), MessBauteil("C", "C", c, "µF")),
            geraete = 1,
            messziel = listOf("spannung"),
            beschreibung = "R = " + r.toInt() + " Ω und C = " + c.toInt() + " µF in REIHE an 230 V, 50 Hz."
                + " Miss die Spannung über dem Kondensator — Voltmeter PARALLEL zu C.",
            frage = "Wie gross ist die Spannung U_C über dem Kondensator?",
            loesung = "X_C = " + nf(xc) + " Ω → Z = √(R²+X_C²) = " + nf(z)
                + " Ω → U_C = U·X_C/Z = " + nf(uc) + " V",
        )
    }
    // Spannungsteiler R1-R2 an 230 V !
    val r1 = rnd(listOf(100.0, 150.0, 220.0, 330.0))
    val r2 = rnd(listOf(100.0, 150.0, 220.0, 330.0, 470.0))
    // The voltage across R2 follows R2's share of the total resistance. R1 = 220 Ω and R2 = 330 Ω
    // give 230·330/550 = 138 V.
    val u2 = 230.0 * r2 / (r1 + r2)
    return MessAufgabe(
        titel = "Spannungsmessung – Spannungsteiler",
        schwierigkeit = 2,
        quelle = MessQuelle("AC", 230.0, 50.0),
        bauteile = listOf(MessBauteil("R1", "R", r1, "Ω"), MessBauteil("R2", "R", r2, "Ω")),
        geraete = 1,
        messziel = listOf("spannung"),
        beschreibung = "R1 = " + r1.toInt() + " Ω und R2 = " + r2.toInt() + " Ω in REIHE an 230 V."
            + " Miss die Teilspannung über R2 — Voltmeter PARALLEL zu R2.",
        frage = "Wie gross ist die Spannung U₂ über R2?",
        loesung = "U₂ = U · R2/(R1+R2) = 230 · " + r2.toInt() + "/(" + r1.toInt()
            + "+" + r2.toInt() + ") = " + nf(u2) + " V",
    )
}

// ---- Leistung (U · I) ----
private fun genLeistung(): MessAufgabe {
    val roll = Random.nextDouble()
    // The DC variant is chosen about 40 % of the time, otherwise the 230 V AC variant.
    if (roll < 0.4) {
        // DC: 24 V oder 48 V.
        val v = rnd(listOf(24.0, 48.0))
        val r = rnd(listOf(10.0, 22.0, 33.0, 47.0, 68.0))
        val i = v / r
        val p = v * i
        // geraete is 2, matching the two entries in messziel. In every task in this file the
        // device count equals the number of measurement targets.
        return MessAufgabe(
            titel = "Leistung messen (DC)",
            schwierigkeit = 2,
            quelle = MessQuelle("DC", v, 50.0),
            bauteile = listOf(MessBauteil("R", "R", r, "Ω")),
            geraete = 2,
            messziel = listOf("strom", "spannung"),
            beschreibung = "Miss Strom UND Spannung an R = " + r.toInt() + " Ω, " + v.toInt()
                + " V Gleichspannung (=). Amperemeter in Reihe (10A), Voltmeter parallel (V=)."
                + " Daraus P = U · I.",
            frage = "Wie gross ist die Leistung P an R?",
            loesung = "I = U/R = " + nf(i) + " A, U = " + v.toInt() + " V → P = U · I = " + nf(p) + " W",
        )
    }
    // AC 230 V !
    val r = rnd(listOf(47.0, 68.0, 100.0, 150.0, 220.0, 330.0))
    val i = 230.0 / r
    // Example: 230 V over 100 Ω gives 2.3 A and 529 W.
    val p = 230.0 * i
    return MessAufgabe(
        titel = "Leistung messen",
        schwierigkeit = 2,
        quelle = MessQuelle("AC", 230.0, 50.0),
        bauteile = listOf(MessBauteil("R", "R", r, "Ω")),
        geraete = 2,
        messziel = listOf("strom", "spannung"),
        beschreibung = "Miss Strom UND Spannung an R = " + r.toInt() + " Ω, 230 V."
            + " Amperemeter in Reihe, Voltmeter parallel. Daraus P = U · I.",
        frage = "Wie gross ist die Leistung P an R?",
        loesung = "I = U/R = " + nf(i) + " A, U = 230 V → P = U · I = " + nf(p) + " W",
    )
}

// ---- Widerstandsmessung (Spannungsfrei) ----
private fun genWiderstand(): MessAufgabe {
    // The solution is the drawn value itself, printed whole, so no formula is involved.
    val r = rnd(listOf(47.0, 100.0, 150.0, 220.0, 330.0, 470.0, 680.0, 1000.0))
    // The source type "NONE" with 0 V models the switched-off source that the description demands
    // for an ohmmeter measurement.
    return MessAufgabe(
        titel = "Widerstandsmessung (Spannungsfrei)",
        schwierigkeit = 1,
        quelle = MessQuelle("NONE", 0.0, 50.0),
        bauteile = listOf(MessBauteil("R", "R", r, "Ω")),
        geraete = 1,
        messziel = listOf("widerstand"),
        beschreibung = "Die Quelle ist AUS. Miss den Widerstand R mit dem Ohmmeter (Ω) direkt über R."
            + " Widerstandsmessung NIE bei eingeschalteter Quelle!",
        frage = "Welchen Widerstand zeigt das Ohmmeter?",
        loesung = "R = " + r.toInt() + " Ω",
    )
}

// ---- Reihenschaltung ----
private fun genReihe(): MessAufgabe {
    // There are four equally likely variants. "rc" has no explicit check and is reached after the
    // other three fail.
    val kind = rnd(listOf("2r-ac", "2r-dc", "rl", "rc"))
    if (kind == "2r-ac") {
        val r1 = rnd(listOf(47.0, 68.0, 100.0, 150.0))
        val r2 = rnd(listOf(47.0, 68.0, 100.0, 150.0, 220.0))
        // Example: 47 Ω + 220 Ω = 267 Ω gives I = 230 / 267 ≈ 0.86 A.
        val rges = r1 + r2
        val i = 230.0 / rges
        return MessAufgabe(
            titel = "Reihenschaltung – Gesamtstrom",
            schwierigkeit = 2,
            quelle = MessQuelle("AC", 230.0, 50.0),
            bauteile = listOf(MessBauteil("R1", "R", r1, "Ω"), MessBauteil("R2", "R", r2, "Ω")),
            geraete = 1,
            messziel = listOf("strom"),
            beschreibung = "R1 = " + r1.toInt() + " Ω und R2 = " + r2.toInt() + " Ω in REIHE an 230 V."
                + " Miss den Gesamtstrom (Amperemeter in Reihe).",
            frage = "Wie gross ist der Gesamtstrom I?",
            loesung = "Rges = R1 + R2 = " + rges.toInt() + " Ω → I = U/Rges = " + nf(i) + " A",
        )
    }
    if (kind == "2r-dc") {
        val v = rnd(listOf(24.0, 48.0))
        val r1 = rnd(listOf(10.0, 22.0, 33.0, 47.0))
        val r2 = rnd(listOf(22.0, 33.0, 47.0, 68.0))
        val rges = r1 + r2
        // Example: 24 V over 10 Ω + 22 Ω = 32 Ω gives 0.75 A.
        val i = v / rges
        return MessAufgabe(
            titel = "Reihenschaltung DC – Gesamtstrom",
            schwierigkeit = 2,
            quelle = MessQuelle("DC", v, 50.0),
            bauteile = listOf(MessBauteil("R1", "R", r1, "Ω"), MessBauteil("R2", "R", r2, "Ω")),
            geraete = 1,
            messziel = listOf("strom"),
            beschreibung = "R1 = " + r1.toInt() + " Ω und R2 = " + r2.toInt() + " Ω in REIHE an " + v.toInt()
                + " V Gleichspannung (=). Miss den Gesamtstrom — Amperemeter in Reihe.",
            frage = "Wie gross ist der Gleichstrom I?",
            loesung = "Rges = R1 + R2 = " + rges.toInt() + " Ω → I = U/Rges = " + nf(i) + " A",
        )
    }
    if (kind == "rl") {
        val r = rnd(listOf(47.0, 68.0, 100.0, 150.0))
        val l = rnd(listOf(0.1, 0.15, 0.2, 0.3))
        // This is the same series R–L computation as in genStromReihe. The solution here also
        // spells out the 2π·50·L step.
        val xl = 2 * PI * 50 * l
        val z = sqrt(r * r + xl * xl)
        val i = 230.0 / z
        return MessAufgabe(
            titel = "Reihe R + Spule (AC)",
            schwierigkeit = 3,
            quelle = MessQuelle("AC", 230.0, 50.0),
            bauteile = listOf(MessBauteil("R", "R", r, "Ω"), MessBauteil("L", "L", l, "H")),
            geraete = 1,
            messziel = listOf("strom"),
            beschreibung = "Widerstand R = " + r.toInt() + " Ω und Spule L = " + nf(l) + " H in REIHE"
                + " an 230 V, 50 Hz. Beide hintereinander verdrahten, Amperemeter in Reihe.",
            frage = "Wie gross ist der Strom I in der Reihenschaltung R–L?",
            loesung = "X_L = 2π·50·" + nf(l) + " = " + nf(xl)
                + " Ω → Z = √(R²+X_L²) = " + nf(z) + " Ω → I = U/Z = " + nf(i) + " A",
        )
    }
    // rc
    val r = rnd(listOf(47.0, 68.0, 100.0, 150.0))
    val c = rnd(listOf(10.0, 16.0, 22.0, 33.0))
    // Example: C = 33 µF gives X_C ≈ 96.46 Ω. With R = 47 Ω, Z ≈ 107.3 Ω and I ≈ 2.14 A.
    val xc = 1.0 / (2 * PI * 50 * (1e-6 * c))
    val z = sqrt(r * r + xc * xc)
    val i = 230.0 / z
    return MessAufgabe(
        titel = "Reihe R + Kondensator (AC)",
        schwierigkeit = 3,
        quelle = MessQuelle("AC", 230.0, 50.0),
        bauteile = listOf(MessBauteil("R", "R", r, "Ω"), MessBauteil("C", "C", c, "µF")),
        geraete = 1,
        messziel = listOf("strom"),
        beschreibung = "Widerstand R = " + r.toInt() + " Ω und Kondensator C = " + c.toInt() + " µF in REIHE"
            + " an 230 V, 50 Hz. Beide hintereinander verdrahten, Amperemeter in Reihe.",
        frage = "Wie gross ist der Strom I in der Reihenschaltung R–C?",
        loesung = "X_C = 1/(2π·50·" + c.toInt() + "µF) = " + nf(xc)
            + " Ω → Z = √(R²+X_C²) = " + nf(z) + " Ω → I = U/Z = " + nf(i) + " A",
        )
}

// ---- Parallelschaltung ----
private fun genParallel(): MessAufgabe {
    // There are three equally likely variants, with "2r" reached when neither check matches.
    val kind = rnd(listOf("2r", "rl", "rc"))
    if (kind == "rl") {
        val r = rnd(listOf(100.0, 150.0, 220.0))
        val l = rnd(listOf(0.15, 0.2, 0.3, 0.5))
        val xl = 2 * PI * 50 * l
        // I = sqrt(I_R^2 + I_L^2), beide parallel
        val ir = 230.0 / r
        val il = 230.0 / xl
        // The resistive and inductive currents are 90° apart and add geometrically. R = 100 Ω and
        // L = 0.2 H (X_L ≈ 62.83 Ω) give I_R = 2.3 A, I_L ≈ 3.66 A and a total I ≈ 4.32 A, which
        // is less than their plain sum.
        val itot = sqrt(ir * ir + il * il)
        return MessAufgabe(
            titel = "Parallel R ∥ Spule (AC)",
            schwierigkeit = 3,
            quelle = MessQuelle("AC", 230.0, 50.0),
            bauteile = listOf(MessBauteil("R", "R", r, "Ω"), MessBauteil("L", "L", l, "H")),
            geraete = 1,
            messziel = listOf("strom"),
            beschreibung = "Widerstand R = " + r.toInt() + " Ω und Spule L = " + nf(l) + " H"
                + " PARALLEL an 230 V, 50 Hz — beide an dieselben zwei Knoten. Miss den Gesamtstrom.",
            frage = "Wie gross ist der Gesamtstrom I?",
            loesung = "X_L = " + nf(xl) + " Ω → I_R = U/R = " + nf(ir) + " A, I_L = U/X_L = "
                + nf(il) + " A → I = √(I_R²+I_L²) = " + nf(itot) + " A",
        )
    }
    if (kind == "rc") {
        val r = rnd(listOf(100.0, 150.0, 220.0))
        val c = rnd(listOf(10.0, 16.0, 22.0, 33.0))
        val xc = 1.0 / (2 * PI * 50 * (1e-6 * c))
        val ir = 230.0 / r
        val ic = 230.0 / xc
        // This is the same geometric sum with the capacitive current. R = 100 Ω and C = 10 µF give
        // I_R = 2.3 A, I_C ≈ 0.72 A and I ≈ 2.41 A.
        val itot = sqrt(ir * ir + ic * ic)
        return MessAufgabe(
            titel = "Parallel R ∥ Kondensator (AC)",
            schwierigkeit = 3,
            quelle = MessQuelle("AC", 230.0, 50.0),
            bauteile = listOf(MessBauteil("R", "R", r, "Ω"), MessBauteil("C", "C", c, "µF")),
            geraete = 1,
            messziel = listOf("strom"),
            beschreibung = "Widerstand R = " + r.toInt() + " Ω und Kondensator C = " + c.toInt() + " µF"
                + " PARALLEL an 230 V, 50 Hz — beide an dieselben zwei Knoten. Miss den Gesamtstrom.",
            frage = "Wie gross ist der Gesamtstrom I?",
            loesung = "X_C = " + nf(xc) + " Ω → I_R = U/R = " + nf(ir) + " A, I_C = U/X_C = "
                + nf(ic) + " A → I = √(I_R²+I_C²) = " + nf(itot) + " A",
        )
    }
    // 2r: R1 parallel R2, 230 V !
    val r1 = rnd(listOf(100.0, 150.0, 220.0, 330.0))
    val r2 = rnd(listOf(100.0, 150.0, 220.0, 330.0))
    // Product over sum gives a parallel resistance smaller than either resistor: 100 Ω ∥ 100 Ω =
    // 50 Ω, so I = 4.6 A. The result can be fractional, for example 150 ∥ 330, so the solution
    // prints it with nf rather than toInt.
    val rges = r1 * r2 / (r1 + r2)
    val i = 230.0 / rges
    return MessAufgabe(
        titel = "Parallelschaltung – Gesamtstrom",
        schwierigkeit = 3,
        quelle = MessQuelle("AC", 230.0, 50.0),
        bauteile = listOf(MessBauteil("R1", "R", r1, "Ω"), MessBauteil("R2", "R", r2, "Ω")),
        geraete = 1,
        messziel = listOf("strom"),
        beschreibung = "R1 = " + r1.toInt() + " Ω und R2 = " + r2.toInt() + " Ω PARALLEL an 230 V."
            + " Miss den Gesamtstrom — beide Widerstände an dieselben zwei Knoten.",
        frage = "Wie gross ist der Gesamtstrom I?",
        loesung = "Rges = R1·R2/(R1+R2) = " + nf(rges) + " Ω → I = U/Rges = " + nf(i) + " A",
    )
}

// ---- Blindwiderstand (Spule/Kondensator AC) ----
private fun genBlindwiderstand(): MessAufgabe {
    // This is a coin flip between the inductor and the capacitor task. Both branches end in a
    // MessAufgabe expression, so the if expression is the return value.
    val isSpule = Random.nextDouble() < 0.5
    return if (isSpule) {
        val l = rnd(listOf(0.1, 0.15, 0.2, 0.3, 0.5))
        val xl = 2 * PI * 50 * l
        // Only the reactance limits the current here. L = 0.5 H gives X_L ≈ 157.08 Ω and I ≈ 1.46
        // A.
        val i = 230.0 / xl
        MessAufgabe(
            titel = "Spule an Wechselspannung",
            schwierigkeit = 3,
            quelle = MessQuelle("AC", 230.0, 50.0),
            bauteile = listOf(MessBauteil("L", "L", l, "H")),
            geraete = 2,
            messziel = listOf("strom", "spannung"),
            beschreibung = "Spule L = " + nf(l) + " H an 230 V, 50 Hz. Miss Strom und Spannung."
                + " Blindwiderstand X_L = 2·π·f·L.",
            frage = "Wie gross ist der Strom durch die Spule?",
            loesung = "X_L = 2π·50·" + nf(l) + " = " + nf(xl)
                + " Ω → I = U/X_L = " + nf(i) + " A",
        )
    } else {
        // This list alone also offers 5 µF. C = 5 µF gives X_C ≈ 636.62 Ω and I ≈ 0.36 A.
        val c = rnd(listOf(5.0, 10.0, 16.0, 22.0, 33.0))
        val xc = 1.0 / (2 * PI * 50 * (1e-6 * c))
        val i = 230.0 / xc
        MessAufgabe(
            titel = "Kondensator an Wechselspannung",
            schwierigkeit = 3,
            quelle = MessQuelle("AC", 230.0, 50.0),
            bauteile = listOf(MessBauteil("C", "C", c, "µF")),
            geraete = 2,
            messziel = listOf("strom", "spannung"),
            beschreibung = "Kondensator C = " + c.toInt() + " µF an 230 V, 50 Hz. Miss Strom und Spannung."
                + " Blindwiderstand X_C = 1/(2·π·f·C).",
            frage = "Wie gross ist der Strom durch den Kondensator?",
            loesung = "X_C = 1/(2π·50·" + c.toInt() + "µF) = " + nf(xc)
                + " Ω → I = U/X_C = " + nf(i) + " A",
        )
    }
}

// ---- Fehlersuche ----
private fun genFehler(): MessAufgabe {
    val r = rnd(listOf(47.0, 68.0, 100.0, 150.0))
    val v = 230.0
    // This is the fault-free current, quoted in every solution as the value after the repair. R =
    // 100 Ω gives 2.3 A.
    val iSoll = v / r
    // All three fault variants share these four answer choices. MessDiagnose receives the list
    // plus the index of the correct entry. That index is 0, 1 or 2 below, so "Alles in Ordnung" is
    // never the correct answer in this generator.
    val options = listOf(
        "Unterbruch (Bauteil/Leitung offen)",
        "Kurzschluss (Bauteil überbrückt)",
        "Bauteil hochohmig / defekt",
        "Alles in Ordnung",
    )
    // There are three equally likely faults. "hochohmig" has no explicit case in the when and is
    // handled by its else branch.
    val faultType = rnd(listOf("unterbruch", "kurzschluss", "hochohmig"))
    // Each branch tags the resistor with a fehler string equal to the drawn fault type. Each also
    // passes istFehler = true, which only this generator passes.
    return when (faultType) {
        "unterbruch" -> MessAufgabe(
            titel = "Fehlersuche",
            schwierigkeit = 3,
            quelle = MessQuelle("AC", v, 50.0),
            bauteile = listOf(MessBauteil("R", "R", r, "Ω", fehler = "unterbruch")),
            geraete = 1,
            messziel = listOf("strom"),
            beschreibung = "Diese Schaltung (R = " + r.toInt() + " Ω an 230 V) funktioniert nicht."
                + " Miss den Strom in Serie und finde den Fehler.",
            frage = "Miss und diagnostiziere: Welcher Fehler liegt vor?",
            loesung = "Das Amperemeter zeigt ~0 A, obwohl R = " + r.toInt() + " Ω verbaut ist"
                + " → der Strompfad ist offen (Unterbruch, z. B. durchgebranntes Bauteil oder lose Leitung)."
                + " Korrektur: offene Stelle/Bauteil ersetzen → dann fliesst wieder I = U/R = "
                + nf(iSoll) + " A.",
            istFehler = true,
            diagnose = MessDiagnose(options, 0),
        )
        "kurzschluss" -> MessAufgabe(
            titel = "Fehlersuche",
            schwierigkeit = 3,
            quelle = MessQuelle("AC", v, 50.0),
            bauteile = listOf(MessBauteil("R", "R", r, "Ω", fehler = "kurzschluss")),
            geraete = 1,
            messziel = listOf("strom"),
            beschreibung = "Diese Schaltung (R = " + r.toInt() + " Ω an 230 V) verhält sich seltsam."
                + " Miss den Strom in Serie und finde den Fehler.",
            frage = "Miss und diagnostiziere: Welcher Fehler liegt vor?",
            loesung = "Statt " + nf(iSoll) + " A ist der Strom extrem hoch (Überlast/\u201eOL\" → Sicherung)"
                + " → das Bauteil ist überbrückt (Kurzschluss, ~0 Ω)."
                + " Korrektur: Kurzschluss beheben/Bauteil ersetzen → dann fliesst wieder I = U/R = "
                + nf(iSoll) + " A.",
            istFehler = true,
            diagnose = MessDiagnose(options, 1),
        )
        else -> {
            // The faulty resistance is a multiple of the nominal one: three or four times for R ≤
            // 100 Ω, and two or three times above that. For example, R = 100 Ω with factor 3
            // becomes 300 Ω.
            val rNeu = r * rnd(
                if (r <= 100.0) listOf(3.0, 4.0) else listOf(2.0, 3.0),
            )
            // This is the reduced reading the solution quotes, for example 230 / 300 ≈ 0.77 A
            // against the nominal 2.3 A.
            val iGem = v / rNeu
            // Only this variant passes fehlerWert, carrying the changed resistance alongside the
            // nominal value r shown in the schematic text.
            MessAufgabe(
                titel = "Fehlersuche",
                schwierigkeit = 3,
                quelle = MessQuelle("AC", v, 50.0),
                bauteile = listOf(
                    MessBauteil("R", "R", r, "Ω", fehler = "hochohmig", fehlerWert = rNeu),
                ),
                geraete = 1,
                messziel = listOf("strom"),
                beschreibung = "Laut Schaltbild ist R = " + r.toInt() + " Ω an 230 V."
                    + " Der Strom passt aber nicht zum Sollwert. Miss in Serie und finde den Fehler.",
                frage = "Miss und diagnostiziere: Welcher Fehler liegt vor?",
                loesung = "Soll: I = U/R = " + nf(iSoll) + " A. Gemessen nur " + nf(iGem) + " A"
                    + " → der Widerstand ist viel zu hochohmig geworden (defekt/gealtert, ≈ "
                    + nf(rNeu) + " Ω)."
                    + " Korrektur: Bauteil ersetzen → dann wieder " + nf(iSoll) + " A.",
                istFehler = true,
                diagnose = MessDiagnose(options, 2),
            )
        }
    }
}

/**
 * This is a linear search by id that returns null when no category has that id. The ids in
 * MESS_KATEGORIEN are distinct, so at most one can match.
 */
fun getMessKategorie(id: String): MessKategorie? = MESS_KATEGORIEN.find { it.id == id }
