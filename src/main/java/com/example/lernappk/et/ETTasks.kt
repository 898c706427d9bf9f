/*
 * Generates randomized electrical-engineering practice tasks, each with a drawn SVG schematic, an
 * expected answer and a list of worked solution steps. ET_TOPICS ties every topic key to a year
 * level, a formula list and a generator lambda. newTask looks up a key, runs that generator, then
 * scans the finished SVG's text labels to fill the given values and copies in the topic's key and
 * formulas. Generators draw random inputs through pick and ri, compute in Double and round only
 * for display through r2, r3 and f, so printed intermediate figures can differ from the exact
 * chain in the last digit. Every schematic is a string of concatenated SVG fragments passed
 * through wrap, sharing the colour constants at the top.
 */
package com.example.lernappk.et

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.random.Random

// Echte Schaltungs-Rechenaufgaben (Lehrjahr 1–4) + Projektleiter-Prüfungsaufgaben (LJ5).
// SVG-Schaltungen, zufällige Werte, Schritt-Lösungen.

// --- Stilkonstanten der Schaltbild-SVGs ---
private const val BG = "#0e1622"
/**
 * TXT colours value labels, WIRE colours conductors and outlines, and SRC colours sources and
 * accent labels; shapes are filled with BG so they hide any wire end drawn beneath them.
 */
private const val TXT = "#9fb0c3"
private const val WIRE = "#cdd8e6"
private const val SRC = "#14b8a6"

/**
 * Order matters: newTask falls back to the first entry, the Ohm topic, for an unknown key.
 * Arguments are the key, the year level lj, a display title, a short symbol, the formula list and
 * the generator. The generator is a lambda, so each gen() call draws fresh random values. Only the
 * year-5 entries pass a trailing true for pl; that flag decides between topicsForLehrjahr and
 * projektleiterTopics.
 */
val ET_TOPICS = listOf(
    ETTopic("ohm", 1, "Ohmsches Gesetz", "Ω", listOf("U = R · I", "I = U / R", "R = U / I", "P = U · I"), { genOhm() }),
    ETTopic("serie", 1, "Serieschaltungen", "∿", listOf("Rges = R1 + R2 + …", "U = R · I", "Teilspannung: Ux = I · Rx", "P = U · I"), { genSerie() }),
    ETTopic("parallel", 1, "Parallelschaltungen", "⫲", listOf("1/Rges = 1/R1 + 1/R2 + …", "U an jedem Zweig gleich", "Iges = I1 + I2 + …", "Ix = U / Rx"), { genParallel() }),
    ETTopic("gemischt", 1, "Gemischte Schaltungen", "⊞", listOf("Parallel: Rp = (R2·R3)/(R2+R3)", "Rges = R1 + Rp", "I = U / Rges", "U = R · I"), { genMixed() }),
    ETTopic("leistung", 1, "Leistung & Energie", "P", listOf("P = U · I", "P = I² · R", "P = U² / R", "W = P · t"), { genLeistung() }),
    ETTopic("widerstand", 1, "Leiter & Temperatur", "ρ", listOf("R = ρ · l / A", "Rϑ = R20 · (1 + α · Δϑ)", "Δϑ = ϑ − 20 °C"), { genWiderstand() }),
    ETTopic("kondensator", 2, "Kondensator", "C", listOf("Q = C · U", "W = ½ · C · U²", "Reihe: 1/Cges = 1/C1 + 1/C2", "Parallel: Cges = C1 + C2"), { genKondensator() }),
    ETTopic("spule", 2, "Spule & Magnetismus", "L", listOf("W = ½ · L · I²", "u = L · ΔI / Δt"), { genSpule() }),
    ETTopic("wechsel", 3, "Wechselstrom", "〜", listOf("X_L = 2·π·f·L", "X_C = 1 / (2·π·f·C)", "Z = √(R² + X²)", "I = U / Z"), { genWechsel() }),
    ETTopic("drehstrom", 3, "Drehstrom", "▽", listOf("P = √3 · U · I · cosφ", "I = P / (√3 · U · cosφ)", "S = √3 · U · I", "Q = √3 · U · I · sinφ"), { genDrehstrom() }),
    ETTopic("leistungac", 4, "Schein- & Blindleistung", "S", listOf("S = P / cosφ", "Q = √(S² − P²)", "P = S · cosφ", "Q = S · sinφ"), { genWirkBlind() }),
    // ─── Projektleiter-Prüfungsaufgaben (Lehrjahr 5) ───
    ETTopic("pl-komp", 5, "Blindleistungskompensation", "Qc", listOf("Qc = P·(tanφ₁ − tanφ₂)", "C = Qc / (2·π·f·U²)", "cosφ = P / S"), { genKompensation() }, true),
    ETTopic("pl-motor", 5, "R-L-Last / Motor", "M", listOf("X_L = 2·π·f·L", "Z = √(R² + X_L²)", "I = U / Z", "cosφ = R / Z", "P = I²·R", "Q = √(S² − P²)"), { genMotorRL() }, true),
    ETTopic("pl-uf", 5, "Spannungsfall", "ΔU", listOf("ΔU = (√3·l·I·cosφ)/(κ·A)", "κ_Cu = 56 m/(Ω·mm²)", "ΔU% = ΔU/U·100"), { genSpannungsfall() }, true),
    ETTopic("pl-yd", 5, "Stern / Dreieck", "YΔ", listOf("Stern: U_Str = U_L/√3, I_L = I_Str", "Dreieck: U_Str = U_L, I_L = √3·I_Str", "P = 3·U_Str·I_Str"), { genSternDreieck() }, true),
    ETTopic("pl-trafo", 5, "Transformator", "ü", listOf("ü = N₁/N₂ = U₁/U₂", "U₂ = U₁ / ü", "I₂ = I₁ · ü", "U₁·I₁ = U₂·I₂"), { genTrafo() }, true),
    ETTopic("pl-eta", 5, "Wirkungsgrad", "η", listOf("η = P_ab / P_zu", "P_zu = P_ab / η", "P_v = P_zu − P_ab"), { genWirkungsgrad() }, true),
    ETTopic("pl-quer", 5, "Leiterquerschnitt", "A", listOf("A = (√3·l·I·cosφ)/(κ·ΔU)", "κ_Cu = 56 m/(Ω·mm²)"), { genQuerschnitt() }, true),
    ETTopic("pl-res", 5, "Reihenresonanz", "f₀", listOf("f₀ = 1 / (2·π·√(L·C))", "bei Resonanz: X_L = X_C"), { genResonanz() }, true),
    ETTopic("pl-kosten", 5, "Energiekosten", "€", listOf("W = P · t", "Kosten = W · Preis", "1 kWh = 1000 Wh"), { genEnergiekosten() }, true),
    ETTopic("pl-licht", 5, "Beleuchtung", "lx", listOf("E = (n · Φ) / A", "n = (E · A) / Φ", "[E] = lx, [Φ] = lm"), { genBeleuchtung() }, true),
)

/**
 * Matches a run of 1 to 40 characters with no angle brackets between a '>' and the next '<', which
 * in these SVGs is the text content of elements. Attribute values sit inside tags and are not
 * matched, and the empty gap between adjacent tags is skipped because at least one character is
 * required.
 */
private val gegebenRegex = Regex(">([^<>]{1,40})<")

// ─── Mathe-Helfer ───
private fun ri(a: Int, b: Int) = a + Random.nextInt(b - a + 1)
/**
 * Throws for an empty list, because Random.nextInt rejects a zero bound; every call site in the
 * generators passes a non-empty literal list.
 */
private fun <T> pick(arr: List<T>) = arr[Random.nextInt(arr.size)]
/**
 * kotlin.math.round sends exact halves to the even neighbour, so r2(0.125) scales to 12.5 and
 * yields 0.12, not 0.13.
 */
private fun r2(n: Double) = round(n * 100) / 100.0
/**
 * Same scheme at three decimals, used mostly for currents and ratios; r3(2.3456) gives 2.346.
 */
private fun r3(n: Double) = round(n * 1000) / 1000.0
/**
 * Formats numbers for question text, answers and steps: whole values lose the trailing '.0', so
 * f(12.0) gives "12", and everything else uses Double.toString with a decimal point, so f(0.85)
 * gives "0.85".
 */
private fun f(n: Double): String {
    // isFinite keeps NaN and infinities away from toLong; they fall through to toString. A finite
    // value too large for Long saturates in toLong, fails the equality test and is printed by
    // toString as well.
    if (n.isFinite() && n == n.toLong().toDouble()) return n.toLong().toString()
    return n.toString()
}
private fun f(n: Int) = n.toString()

// ════════════════ SVG-Helfer ════════════════

private fun box(x: Number, y: Number, w: Number, h: Number) =
    "<rect x=\"$x\" y=\"$y\" width=\"$w\" height=\"$h\" rx=\"2\" fill=\"$BG\" stroke=\"$WIRE\" stroke-width=\"2.4\"/>"

/**
 * Voltage source: a circle of radius 20 with the main label 2 px above its centre and the smaller
 * sub-label 12 px below. Its BG fill covers the wire ends that the loop drawers leave inside the
 * circle, so it has to be appended after the wires.
 */
private fun srcCircle(cx: Number, cy: Number, label: String, sub: String) =
    "<circle cx=\"$cx\" cy=\"$cy\" r=\"20\" fill=\"$BG\" stroke=\"$SRC\" stroke-width=\"2.6\"/>" +
        "<text x=\"$cx\" y=\"${cy.toDouble() - 2}\" text-anchor=\"middle\" fill=\"$SRC\" font-size=\"13\">$label</text>" +
        "<text x=\"$cx\" y=\"${cy.toDouble() + 12}\" text-anchor=\"middle\" fill=\"$TXT\" font-size=\"10.5\">$sub</text>"

/**
 * Wraps the fragments in the root svg element. The viewBox fixes the drawing coordinates at w × h,
 * while width 100% with max-width w px lets the picture shrink with its container but never grow
 * past its native size.
 */
private fun wrap(inner: String, w: Int = 320, h: Int = 170) =
    "<svg viewBox=\"0 0 $w $h\" width=\"100%\" style=\"max-width:${w}px;background:$BG;border:1px solid rgba(255,255,255,.1);border-radius:12px\" xmlns=\"http://www.w3.org/2000/svg\">$inner</svg>"

/**
 * One loop with the resistors in a row on the top wire and the source on the left leg. Each
 * resistor gets an equal share of the 240 px between L and R. With two resistors step is 120, so
 * the first box is centred at 116 and spans 94 to 138.
 */
private fun svgSerie(volt: Int, list: List<Res>): String {
    // An empty list would make step infinite; the callers pass one, two or three resistors.
    val L = 56.0; val R = 296.0; val T = 50.0; val B = 138.0; val step = (R - L) / list.size
    var s = "<g stroke=\"$WIRE\" stroke-width=\"2.6\" fill=\"none\" stroke-linecap=\"round\">"
    // Each segment is drawn as two stubs that stop 22 px either side of its centre, leaving
    // exactly the 44 px gap that the box drawn later at mid − 22 covers.
    for (i in list.indices) { val x1 = L + i * step; val mid = x1 + step / 2; s += "<line x1=\"$x1\" y1=\"$T\" x2=\"${mid - 22}\" y2=\"$T\"/><line x1=\"${mid + 22}\" y1=\"$T\" x2=\"${L + (i + 1) * step}\" y2=\"$T\"/>" }
    // Closes the loop down the right side and along the bottom. The left leg runs only to T + 26
    // and resumes at T + 62, so the source circle centred at y 94 sits in the break.
    s += "<line x1=\"$R\" y1=\"$T\" x2=\"$R\" y2=\"$B\"/>" +
        "<line x1=\"$R\" y1=\"$B\" x2=\"$L\" y2=\"$B\"/>" +
        "<line x1=\"$L\" y1=\"$T\" x2=\"$L\" y2=\"${T + 26}\"/>" +
        "<line x1=\"$L\" y1=\"${T + 62}\" x2=\"$L\" y2=\"$B\"/></g>"
    // Boxes and labels are collected separately and appended after the wire group, because later
    // SVG elements paint over earlier ones.
    var boxes = ""
    // Each label sits 15 px above the wire and shows the resistor's name and value, such as "R2
    // 35Ω"; newTask later reads these labels as the given values.
    for (i in list.indices) { val x1 = L + i * step + step / 2; boxes += box(x1 - 22, T - 9, 44, 18) + "<text x=\"$x1\" y=\"${T - 15}\" text-anchor=\"middle\" fill=\"$TXT\" font-size=\"12\">${list[i].name} ${list[i].value}Ω</text>" }
    // Vertical middle of the loop, 94, where the source is placed.
    val cy = (T + B) / 2
    return wrap(s + boxes + srcCircle(L, cy, "U", "${volt}V"))
}

/**
 * Source on the left, branches as vertical resistors between a top rail at T and a bottom rail at
 * B. The branches spread evenly over 170 px from x 120, so three branches stand at 120, 205 and
 * 290, and a single branch is centred at 205.
 */
private fun svgParallel(volt: Int, list: List<Res>): String {
    val L = 50.0; val T = 40.0; val B = 138.0; val n = list.size
    // step is only used when n > 1, which avoids dividing by zero for a single branch.
    val step = if (n > 1) 170.0 / (n - 1) else 0.0
    val xs = List(n) { i -> if (n > 1) 120.0 + i * step else 205.0 }
    // L0 and L1 are the outer branches; the rails between them and the feed lines from the source
    // column at L to L0 are drawn separately.
    val L0 = xs.first(); val L1 = xs.last()
    var s = "<g stroke=\"$WIRE\" stroke-width=\"2.6\" fill=\"none\" stroke-linecap=\"round\">"
    s += "<line x1=\"$L0\" y1=\"$T\" x2=\"$L1\" y2=\"$T\"/><line x1=\"$L0\" y1=\"$B\" x2=\"$L1\" y2=\"$B\"/>"
    s += "<line x1=\"$L\" y1=\"$T\" x2=\"$L0\" y2=\"$T\"/><line x1=\"$L\" y1=\"$B\" x2=\"$L0\" y2=\"$B\"/>"
    // Left leg broken between T + 31 and T + 67 for the source circle centred at y 89.
    s += "<line x1=\"$L\" y1=\"$T\" x2=\"$L\" y2=\"${T + 31}\"/><line x1=\"$L\" y1=\"${T + 67}\" x2=\"$L\" y2=\"$B\"/>"
    var body = ""
    for (i in 0 until n) {
        val x = xs[i]
        // Each branch wire leaves a 28 px gap from T + 35 to T + 63, the height of the 20 × 28 box
        // added to body.
        s += "<line x1=\"$x\" y1=\"$T\" x2=\"$x\" y2=\"${T + 35}\"/><line x1=\"$x\" y1=\"${T + 63}\" x2=\"$x\" y2=\"$B\"/>"
        // Branch labels go below the bottom rail at B + 14 instead of beside the box, since with
        // three branches the boxes stand only 85 px apart.
        body += box(x - 10, T + 35, 20, 28) + "<text x=\"$x\" y=\"${B + 14}\" text-anchor=\"middle\" fill=\"$TXT\" font-size=\"11\">${list[i].name} ${list[i].value}Ω</text>"
    }
    s += "</g>"
    // Height 168 leaves room for the labels at y 152.
    return wrap(s + body + srcCircle(L, (T + B) / 2, "U", "${volt}V"), 320, 168)
}

/**
 * R1 sits on the top wire in series with R2 and R3, drawn as vertical branches at x 186 and x R
 * (264) between the top wire and the bottom return. The coordinates are fixed, so exactly three
 * resistors are drawn whatever values are passed.
 */
private fun svgMixed(volt: Int, r1: Int, r2: Int, r3: Int): String {
    val L = 56.0; val R = 264.0; val T = 48.0; val B = 136.0
    val r1x1 = 100; var s = "<g stroke=\"$WIRE\" stroke-width=\"2.6\" fill=\"none\" stroke-linecap=\"round\">"
    // Top wire in three pieces: from the source to R1's left edge at 100, from R1's right edge at
    // 144 to the first junction at 186, then on to the second branch.
    s += "<line x1=\"$L\" y1=\"$T\" x2=\"$r1x1\" y2=\"$T\"/><line x1=\"${r1x1 + 44}\" y1=\"$T\" x2=\"186.0\" y2=\"$T\"/><line x1=\"186.0\" y1=\"$T\" x2=\"$R\" y2=\"$T\"/>"
    // Both branches leave a gap from T + 30 to T + 58 for their 20 × 28 boxes, which sit at x 176
    // and 254 so they centre on 186 and 264.
    s += "<line x1=\"186.0\" y1=\"$T\" x2=\"186.0\" y2=\"${T + 30}\"/><line x1=\"186.0\" y1=\"${T + 58}\" x2=\"186.0\" y2=\"$B\"/>"
    s += "<line x1=\"$R\" y1=\"$T\" x2=\"$R\" y2=\"${T + 30}\"/><line x1=\"$R\" y1=\"${T + 58}\" x2=\"$R\" y2=\"$B\"/>"
    s += "<line x1=\"$R\" y1=\"$B\" x2=\"$L\" y2=\"$B\"/>"
    s += "<line x1=\"$L\" y1=\"$T\" x2=\"$L\" y2=\"${T + 26}\"/><line x1=\"$L\" y1=\"${T + 62}\" x2=\"$L\" y2=\"$B\"/></g>"
    var b = ""
    b += box(r1x1, T - 9, 44, 18) + "<text x=\"${r1x1 + 22}\" y=\"${T - 15}\" text-anchor=\"middle\" fill=\"$TXT\" font-size=\"12\">R1 ${r1}Ω</text>"
    // Branch labels use a smaller font and sit below the bottom wire, as in svgParallel.
    b += box(176.0, T + 30, 20, 28) + "<text x=\"186.0\" y=\"${B + 14}\" text-anchor=\"middle\" fill=\"$TXT\" font-size=\"10.5\">R2 ${r2}Ω</text>"
    b += box(254.0, T + 30, 20, 28) + "<text x=\"264.0\" y=\"${B + 14}\" text-anchor=\"middle\" fill=\"$TXT\" font-size=\"10.5\">R3 ${r3}Ω</text>"
    b += srcCircle(L, (T + B) / 2, "U", "${volt}V")
    return wrap(s + b, 320, 168)
}

/**
 * Series loop with a resistor box at 86–130 and, in the gap from 176 to 220, either a coil or a
 * capacitor: type "L" selects the coil and any other value the capacitor plates. The source is
 * labelled '∿', and valLabel is printed after type, for example "L 0.2 H".
 */
private fun svgRLC(volt: Int, rVal: Int, type: String, valLabel: String): String {
    val L = 56.0; val R = 296; val T = 50.0; val B = 138.0; val x1 = 86; val w = 44
    // mid is the resistor's right edge, 130, where the top wire resumes.
    val mid = x1 + w
    var s = "<g stroke=\"$WIRE\" stroke-width=\"2.6\" fill=\"none\" stroke-linecap=\"round\">"
    s += "<line x1=\"$L\" y1=\"$T\" x2=\"$x1\" y2=\"$T\"/><line x1=\"$mid\" y1=\"$T\" x2=\"176\" y2=\"$T\"/>"
    s += "<line x1=\"220\" y1=\"$T\" x2=\"$R\" y2=\"$T\"/><line x1=\"$R\" y1=\"$T\" x2=\"$R\" y2=\"$B\"/>"
    s += "<line x1=\"$R\" y1=\"$B\" x2=\"$L\" y2=\"$B\"/>"
    s += "<line x1=\"$L\" y1=\"$T\" x2=\"$L\" y2=\"${T + 26}\"/><line x1=\"$L\" y1=\"${T + 62}\" x2=\"$L\" y2=\"$B\"/>"
    // Four quadratic humps of 11 px each start at 176 and end exactly at 220, where the right-hand
    // wire continues. Otherwise two 24 px plates at 192 and 204 with short leads close the same
    // gap.
    if (type == "L") s += "<path d=\"M176 $T q5.5 -13 11 0 q5.5 -13 11 0 q5.5 -13 11 0 q5.5 -13 11 0\"/>"
    else s += "<line x1=\"176\" y1=\"$T\" x2=\"192\" y2=\"$T\"/><line x1=\"204\" y1=\"$T\" x2=\"220\" y2=\"$T\"/>" +
        "<line x1=\"192\" y1=\"${T - 12}\" x2=\"192\" y2=\"${T + 12}\"/><line x1=\"204\" y1=\"${T - 12}\" x2=\"204\" y2=\"${T + 12}\"/>"
    s += "</g>"
    // x1 + w / 2 is integer arithmetic giving 108, the resistor's centre. The component label at x
    // 198 sits over the middle of the 176–220 gap.
    var b = box(x1, T - 9, w, 18) + "<text x=\"${x1 + w / 2}\" y=\"${T - 15}\" text-anchor=\"middle\" fill=\"$TXT\" font-size=\"12\">R ${rVal}Ω</text>" +
        "<text x=\"198\" y=\"${T - 18}\" text-anchor=\"middle\" fill=\"$TXT\" font-size=\"12\">$type $valLabel</text>"
    b += srcCircle(L, (T + B) / 2, "∿", "${volt}V")
    return wrap(s + b)
}

/**
 * Three-phase generator marked "3~" with the voltage, feeding a labelled load box over three
 * conductors at y 56, 85 and 114. The picture has no per-phase detail, so the label is what tells
 * tasks apart.
 */
private fun svgDrehstrom(volt: Int, label: String): String {
    val cx = 56; val cy = 85; val r = 27; val bx = 200; val bw = 74; val bh = 78
    val gen = "<circle cx=\"$cx\" cy=\"$cy\" r=\"$r\" fill=\"$BG\" stroke=\"$SRC\" stroke-width=\"2.6\"/>" +
        "<text x=\"$cx\" y=\"${cy - 3}\" text-anchor=\"middle\" fill=\"$SRC\" font-size=\"14\">3~</text>" +
        "<text x=\"$cx\" y=\"${cy + 12}\" text-anchor=\"middle\" fill=\"$TXT\" font-size=\"10.5\">${volt}V</text>"
    val last = "<rect x=\"$bx\" y=\"46\" width=\"$bw\" height=\"$bh\" rx=\"3\" fill=\"$BG\" stroke=\"$WIRE\" stroke-width=\"2.4\"/>" +
        "<text x=\"${bx + bw / 2}\" y=\"90\" text-anchor=\"middle\" fill=\"$TXT\" font-size=\"12\">$label</text>"
    // Conductors start 3 px right of the generator circle's edge, at x 86, and end at the load's
    // left side at 200.
    val wires = "<g stroke=\"$WIRE\" stroke-width=\"2.6\" fill=\"none\" stroke-linecap=\"round\">" +
        "<line x1=\"${cx + r + 3}\" y1=\"56\" x2=\"$bx\" y2=\"56\"/><line x1=\"${cx + r + 3}\" y1=\"85\" x2=\"$bx\" y2=\"85\"/><line x1=\"${cx + r + 3}\" y1=\"114\" x2=\"$bx\" y2=\"114\"/></g>"
    return wrap(wires + gen + last, 300, 170)
}

/**
 * Single resistor centred at 176 in a plain loop. uSub is the source's sub-label and rLabel the
 * box text, so a generator can show "?V" or "R ?Ω" to mark the unknown.
 */
private fun svgSingleR(uSub: String, rLabel: String): String {
    val L = 56.0; val R = 296.0; val T = 50.0; val B = 138.0; val cx = 176.0
    var s = "<g stroke=\"$WIRE\" stroke-width=\"2.6\" fill=\"none\" stroke-linecap=\"round\">"
    s += "<line x1=\"$L\" y1=\"$T\" x2=\"${cx - 22}\" y2=\"$T\"/><line x1=\"${cx + 22}\" y1=\"$T\" x2=\"$R\" y2=\"$T\"/>"
    s += "<line x1=\"$R\" y1=\"$T\" x2=\"$R\" y2=\"$B\"/><line x1=\"$R\" y1=\"$B\" x2=\"$L\" y2=\"$B\"/>"
    s += "<line x1=\"$L\" y1=\"$T\" x2=\"$L\" y2=\"${T + 26}\"/><line x1=\"$L\" y1=\"${T + 62}\" x2=\"$L\" y2=\"$B\"/></g>"
    val b = box(cx - 22, T - 9, 44, 18) + "<text x=\"$cx\" y=\"${T - 15}\" text-anchor=\"middle\" fill=\"$TXT\" font-size=\"12\">$rLabel</text>"
    return wrap(s + b + srcCircle(L, (T + B) / 2, "U", uSub))
}

/**
 * Capacitor with plates 16 px apart around x 192, at 184 and 200, each 28 px tall. The label sits
 * 22 px above the wire to clear the plates, which reach up to T − 14.
 */
private fun svgCap(volt: Int, label: String): String {
    val L = 56.0; val R = 296; val T = 50.0; val B = 138.0; val cx = 192
    val cp = 8
    var s = "<g stroke=\"$WIRE\" stroke-width=\"2.6\" fill=\"none\" stroke-linecap=\"round\">"
    s += "<line x1=\"$L\" y1=\"$T\" x2=\"${cx - cp}\" y2=\"$T\"/><line x1=\"${cx + cp}\" y1=\"$T\" x2=\"$R\" y2=\"$T\"/>"
    s += "<line x1=\"$R\" y1=\"$T\" x2=\"$R\" y2=\"$B\"/><line x1=\"$R\" y1=\"$B\" x2=\"$L\" y2=\"$B\"/>"
    s += "<line x1=\"$L\" y1=\"$T\" x2=\"$L\" y2=\"${T + 26}\"/><line x1=\"$L\" y1=\"${T + 62}\" x2=\"$L\" y2=\"$B\"/>"
    s += "<line x1=\"${cx - cp}\" y1=\"${T - 14}\" x2=\"${cx - cp}\" y2=\"${T + 14}\"/><line x1=\"${cx + cp}\" y1=\"${T - 14}\" x2=\"${cx + cp}\" y2=\"${T + 14}\"/></g>"
    val b = "<text x=\"$cx\" y=\"${T - 22}\" text-anchor=\"middle\" fill=\"$TXT\" font-size=\"12\">$label</text>"
    return wrap(s + b + srcCircle(L, (T + B) / 2, "U", "${volt}V"))
}

/**
 * Coil of four 18 px humps from 150 to 222 in place of a piece of the top wire; the source shows
 * "—" because no voltage enters these tasks.
 */
private fun svgCoil(label: String): String {
    val L = 56.0; val R = 296; val T = 50.0; val B = 138.0; val x1 = 150; val x2 = 222
    var s = "<g stroke=\"$WIRE\" stroke-width=\"2.6\" fill=\"none\" stroke-linecap=\"round\">"
    s += "<line x1=\"$L\" y1=\"$T\" x2=\"$x1\" y2=\"$T\"/><line x1=\"$x2\" y1=\"$T\" x2=\"$R\" y2=\"$T\"/>"
    s += "<path d=\"M$x1 $T q9 -16 18 0 q9 -16 18 0 q9 -16 18 0 q9 -16 18 0\"/>"
    s += "<line x1=\"$R\" y1=\"$T\" x2=\"$R\" y2=\"$B\"/><line x1=\"$R\" y1=\"$B\" x2=\"$L\" y2=\"$B\"/>"
    s += "<line x1=\"$L\" y1=\"$T\" x2=\"$L\" y2=\"${T + 26}\"/><line x1=\"$L\" y1=\"${T + 62}\" x2=\"$L\" y2=\"$B\"/></g>"
    val b = "<text x=\"186\" y=\"${T - 16}\" text-anchor=\"middle\" fill=\"$TXT\" font-size=\"12\">$label</text>"
    return wrap(s + b + srcCircle(L, (T + B) / 2, "U", "—"))
}

// ════════════════ Aufgabengeneratoren ════════════════

private fun genOhm(): ETTask {
    val R = ri(2, 20) * 5
    val I = pick(listOf(0.5, 1.0, 1.5, 2.0, 2.5, 3.0, 4.0, 5.0))
    val U = r2(R * I)
    val find = pick(listOf("I", "R", "U"))
    // This question names no values; U and R appear only in the diagram labels, which newTask
    // copies into the given values.
    if (find == "I") {
        val ans = U / R
        return ETTask("Ohmsches Gesetz", "Wie gross ist der Strom I?",
            svgSingleR("${f(U)}V", "R ${R}Ω"), "${f(r3(ans))} A",
            listOf("I = U / R", "I = ${f(U)} / $R = ${f(r3(ans))} A"))
    }
    // The diagram hides the resistance as "R ?Ω" so the unknown is not shown; the answer is
    // rounded to two places.
    if (find == "R") {
        val ans = U / I
        return ETTask("Ohmsches Gesetz", "Gegeben: U = ${f(U)} V, I = ${f(I)} A. Wie gross ist der Widerstand R?",
            svgSingleR("${f(U)}V", "R ?Ω"), "${f(r2(ans))} Ω",
            listOf("R = U / I", "R = ${f(U)} / ${f(I)} = ${f(r2(ans))} Ω"))
    }
    // Remaining case asks for U; the source shows "?V".
    return ETTask("Ohmsches Gesetz", "Gegeben: R = $R Ω, I = ${f(I)} A. Wie gross ist die Spannung U?",
        svgSingleR("?V", "R ${R}Ω"), "${f(r2(R * I))} V",
        listOf("U = R · I", "U = $R · ${f(I)} = ${f(r2(R * I))} V"))
}

private fun genLeistung(): ETTask {
    val U = pick(listOf(230, 400, 24))
    val R = ri(4, 40) * 5
    val I = U / R.toDouble()
    val find = pick(listOf("P_UI", "P_I2R", "W"))
    if (find == "P_I2R") {
        val P = I * I * R
        return ETTask("Leistung", "Wie gross ist die Leistung P? (über I und R)",
            svgSerie(U, listOf(Res("R", R))), "${f(r2(P))} W",
            listOf("I = U / R = $U / $R = ${f(r3(I))} A", "P = I² · R", "P = ${f(r3(I))}² · $R = ${f(r2(P))} W"))
    }
    val P = U * I
    // Energy in Wh is P times hours, then divided by 1000: U = 230 V and R = 100 Ω give I = 2.3 A
    // and P = 529 W, so 2 h give 1058 Wh and 1.06 kWh.
    if (find == "W") {
        val h = pick(listOf(2, 3, 5, 8, 10))
        val Wh = P * h
        val kWh = Wh / 1000.0
        return ETTask("Leistung", "Der Verbraucher läuft $h h. Wie viel Energie W in kWh?",
            svgSerie(U, listOf(Res("R", R))), "${f(r2(kWh))} kWh",
            listOf("P = U · I = $U · ${f(r3(I))} = ${f(r2(P))} W", "W = P · t = ${f(r2(P))} · $h = ${round(Wh).toLong()} Wh", "W = ${f(r2(kWh))} kWh"))
    }
    return ETTask("Leistung", "Wie gross ist die Leistung P?",
        svgSerie(U, listOf(Res("R", R))), "${f(r2(P))} W",
        listOf("I = U / R = ${f(r3(I))} A", "P = U · I", "P = $U · ${f(r3(I))} = ${f(r2(P))} W"))
}

private fun genWiderstand(): ETTask {
    val find = pick(listOf("material", "temp"))
    // Conductor resistance with ρ in Ω·mm²/m, l in metres and A in mm², so the units reduce to
    // ohms: copper, 100 m and 2.5 mm² give 0.0178·100/2.5 = 0.712 Ω.
    if (find == "material") {
        val mat = pick(listOf(Pair("Kupfer", 0.0178), Pair("Aluminium", 0.0286)))
        val l = pick(listOf(10, 25, 50, 100, 150))
        val A = pick(listOf(1.5, 2.5, 4.0, 6.0, 10.0))
        val R = mat.second * l / A
        return ETTask("Leiterwiderstand",
            "${mat.first}leitung: l = $l m, A = ${f(A)} mm². Wie gross ist R? (ρ = ${mat.second} Ω·mm²/m)",
            svgSingleR("—", "Leiter ?Ω"), "${f(r3(R))} Ω",
            listOf("R = ρ · l / A", "R = ${mat.second} · $l / ${f(A)} = ${f(r3(R))} Ω"))
    }
    // Temperature variant uses copper only, with a linear coefficient of 0.0039 per kelvin from
    // the 20 °C reference. R20 = 50 Ω at 80 °C gives Δϑ = 60 K and 50·1.234 = 61.7 Ω.
    val R20 = ri(10, 100)
    val T = pick(listOf(60, 70, 80, 90))
    val dT = T - 20
    val RT = R20 * (1 + 0.0039 * dT)
    return ETTask("Widerstand & Temperatur",
        "Kupferwiderstand: bei 20 °C ist R = $R20 Ω. Wie gross ist R bei $T °C? (α = 0,0039 1/K)",
        svgSingleR("—", "R ${R20}Ω"), "${f(r2(RT))} Ω",
        listOf("Rϑ = R20 · (1 + α · Δϑ)", "Δϑ = $T − 20 = $dT K", "Rϑ = $R20 · (1 + 0,0039 · $dT) = ${f(r2(RT))} Ω"))
}

/**
 * C is in µF throughout; the charge and energy are scaled by 1e-6 to SI units and then by 1000 to
 * report mC and mJ.
 */
private fun genKondensator(): ETTask {
    var C = pick(listOf(10, 22, 33, 47, 100))
    val U = pick(listOf(100, 230, 400))
    val find = pick(listOf("Q", "E", "reihe", "parallel"))
    if (find == "Q") {
        // 47 µF at 230 V gives 47e-6·230 = 0.01081 C, shown as 10.81 mC.
        val Q = C * 1e-6 * U * 1000
        return ETTask("Kondensator", "C = $C µF liegt an U = $U V. Wie gross ist die Ladung Q?",
            svgCap(U, "C = $C µF"), "${f(r2(Q))} mC",
            listOf("Q = C · U", "Q = ${C}·10⁻⁶ · $U = ${f(r2(Q))} mC"))
    }
    if (find == "E") {
        // 100 µF at 400 V gives 0.5·1e-4·160000 = 8 J, reported as 8000 mJ.
        val W = 0.5 * C * 1e-6 * U * U * 1000
        return ETTask("Kondensator", "Welche Energie W speichert C = $C µF bei U = $U V?",
            svgCap(U, "C = $C µF"), "${f(r2(W))} mJ",
            listOf("W = ½ · C · U²", "W = 0,5 · ${C}·10⁻⁶ · $U² = ${f(r2(W))} mJ"))
    }
    if (find == "reihe") {
        val C2 = pick(listOf(10, 22, 47))
        // The series value stays in µF because the reciprocals share the unit; two 22 µF
        // capacitors give 11 µF. The schematic still shows one capacitor symbol with a text label.
        val Cges = 1.0 / (1.0 / C + 1.0 / C2)
        return ETTask("Kondensator", "C1 = $C µF und C2 = $C2 µF in Reihe. Gesamtkapazität Cges?",
            svgCap(U, "C1 — C2 (Reihe)"), "${f(r2(Cges))} µF",
            listOf("1/Cges = 1/C1 + 1/C2", "1/Cges = 1/$C + 1/$C2", "Cges = ${f(r2(Cges))} µF"))
    }
    // Parallel capacitances add, so this answer is an exact integer and needs no rounding.
    val C2 = pick(listOf(10, 22, 47))
    val Cgam = C + C2
    return ETTask("Kondensator", "C1 = $C µF und C2 = $C2 µF parallel. Gesamtkapazität Cges?",
        svgCap(U, "C1 ∥ C2"), "$Cgam µF",
        listOf("Cges = C1 + C2", "Cges = $C + $C2 = $Cgam µF"))
}

private fun genSpule(): ETTask {
    // L is in henry. The stored energy ½·L·I² comes out in joules, so 0.2 H at 5 A gives 2.5 J.
    val L = pick(listOf(0.1, 0.2, 0.5, 1.0))
    val find = pick(listOf("energie", "spannung"))
    if (find == "energie") {
        val I = pick(listOf(2, 3, 5, 8, 10))
        val W = 0.5 * L * I * I
        return ETTask("Spule", "Spule L = ${f(L)} H führt I = $I A. Welche magnetische Energie W?",
            svgCoil("L = ${f(L)} H"), "${f(r2(W))} J",
            listOf("W = ½ · L · I²", "W = 0,5 · ${f(L)} · $I² = ${f(r2(W))} J"))
    }
    // Induced voltage from the rate of change: 0.5 H with ΔI = 4 A in 0.2 s gives 10 V. All inputs
    // are positive, so the result is a magnitude.
    val dI = pick(listOf(2, 4, 5))
    val dt = pick(listOf(0.1, 0.2, 0.5))
    val u = L * dI / dt
    return ETTask("Spule", "In Spule L = ${f(L)} H ändert sich I um ΔI = $dI A in Δt = ${f(dt)} s. Selbstinduktionsspannung u?",
        svgCoil("L = ${f(L)} H"), "${f(r2(u))} V",
        listOf("u = L · ΔI / Δt", "u = ${f(L)} · $dI / ${f(dt)} = ${f(r2(u))} V"))
}

private fun genWirkBlind(): ETTask {
    // P is a whole number of kilowatts from 3 to 15 kW. S follows from P / cosφ and Q from the
    // power triangle: 6000 W at 0.8 gives S = 7500 VA and Q = 4500 var.
    val cos = pick(listOf(0.7, 0.75, 0.8, 0.85))
    val P = ri(3, 15) * 1000
    val S = P / cos
    val find = pick(listOf("S", "Q"))
    if (find == "S") {
        // Both variants reuse the three-phase drawing at 400 V labelled with P; answers are
        // rounded to whole VA or var.
        return ETTask("Leistung (AC)", "Verbraucher: P = $P W bei cosφ = ${f(cos)}. Wie gross ist die Scheinleistung S?",
            svgDrehstrom(400, "P=${P}W"), "${round(S).toLong()} VA",
            listOf("S = P / cosφ", "S = $P / ${f(cos)} = ${round(S).toLong()} VA"))
    }
    // All cosφ values here are below 1, so S exceeds P and the root's argument stays positive.
    val Q = Math.sqrt(S * S - P.toDouble() * P)
    return ETTask("Leistung (AC)", "Verbraucher: P = $P W bei cosφ = ${f(cos)}. Wie gross ist die Blindleistung Q?",
        svgDrehstrom(400, "P=${P}W"), "${round(Q).toLong()} var",
        listOf("S = P / cosφ = ${round(S).toLong()} VA", "Q = √(S² − P²)",
            "Q = √(${round(S).toLong()}² − $P²) = ${round(Q).toLong()} var"))
}

private fun genSerie(): ETTask {
    // Two or three resistors of 10 to 60 Ω named R1, R2 and so on in order; the Ux step relies on
    // this when it writes U with the same index.
    val n = pick(listOf(2, 3))
    val U = pick(listOf(230, 400, 24, 12))
    val list = List(n) { i -> Res("R${i + 1}", ri(2, 12) * 5) }
    val Rsum = list.sumOf { it.value }
    // One current flows through every series resistor: 24 V across 10 + 20 + 30 = 60 Ω gives 0.4
    // A.
    val I = U / Rsum.toDouble()
    val find = pick(listOf("I", "Rges", "Ux"))
    // The sum is an integer, so Rges needs no rounding.
    if (find == "Rges") {
        return ETTask("Serieschaltung", "Berechne den Gesamtwiderstand der Serieschaltung.",
            svgSerie(U, list), "$Rsum Ω",
            listOf("Rges = ${list.joinToString(" + ") { it.value.toString() }}", "Rges = $Rsum Ω"))
    }
    if (find == "Ux") {
        // ri(0, n − 1) always yields a valid index. With the values above and idx = 1, U2 = 0.4·20
        // = 8 V. The answer uses the exact I, while the step prints it to three places.
        val idx = ri(0, n - 1)
        val Ux = I * list[idx].value
        return ETTask("Serieschaltung", "Wie gross ist die Teilspannung über ${list[idx].name}?",
            svgSerie(U, list), "${f(r2(Ux))} V",
            listOf("Rges = $Rsum Ω", "I = U / Rges = $U / $Rsum = ${f(r3(I))} A",
                "U${idx + 1} = I · ${list[idx].name} = ${f(r3(I))} · ${list[idx].value} = ${f(r2(Ux))} V"))
    }
    return ETTask("Serieschaltung", "Wie gross ist der Gesamtstrom I?",
        svgSerie(U, list), "${f(r3(I))} A",
        listOf("Rges = ${list.joinToString(" + ") { it.value.toString() }} = $Rsum Ω", "I = U / Rges = $U / $Rsum = ${f(r3(I))} A"))
}

private fun genParallel(): ETTask {
    val n = pick(listOf(2, 3))
    val U = pick(listOf(230, 400, 24))
    val list = List(n) { i -> Res("R${i + 1}", ri(4, 20) * 5) }
    // Total resistance comes from summing conductances and inverting: 20 Ω ∥ 30 Ω gives 1/20 +
    // 1/30 = 1/12, so Rpar = 12 Ω, and at 24 V the total current is 2 A.
    val gSum = list.sumOf { 1.0 / it.value }
    val Rpar = 1.0 / gSum
    val I = U / Rpar
    val find = pick(listOf("Rges", "Iges", "Ix"))
    if (find == "Ix") {
        // Each branch sees the full source voltage, so its current needs only U and its own
        // resistance.
        val idx = ri(0, n - 1)
        val Ix = U / list[idx].value.toDouble()
        return ETTask("Parallelschaltung", "Wie gross ist der Strom durch ${list[idx].name}?",
            svgParallel(U, list), "${f(r3(Ix))} A",
            listOf("U liegt an jedem Zweig: $U V", "I${idx + 1} = U / ${list[idx].name} = $U / ${list[idx].value} = ${f(r3(Ix))} A"))
    }
    // The answer uses the exact Rpar; the printed Rges is rounded to two places, so the shown
    // division can differ in the last digit.
    if (find == "Iges") {
        return ETTask("Parallelschaltung", "Wie gross ist der Gesamtstrom I?",
            svgParallel(U, list), "${f(r3(I))} A",
            listOf("1/Rges = ${list.joinToString(" + ") { "1/${it.value}" }}", "Rges = ${f(r2(Rpar))} Ω", "I = U / Rges = $U / ${f(r2(Rpar))} = ${f(r3(I))} A"))
    }
    return ETTask("Parallelschaltung", "Wie gross ist der Gesamtwiderstand?",
        svgParallel(U, list), "${f(r2(Rpar))} Ω",
        listOf("1/Rges = ${list.joinToString(" + ") { "1/${it.value}" }}", "Rges = ${f(r2(Rpar))} Ω"))
}

private fun genMixed(): ETTask {
    // R1 is 10–40 Ω, and R2 and R3 are 20–60 Ω. With R2 = R3 = 40 Ω the pair reduces to 20 Ω;
    // adding R1 = 20 Ω gives 40 Ω, so 400 V drives 10 A.
    val U = pick(listOf(230, 400))
    val R1 = ri(2, 8) * 5
    val R2 = ri(4, 12) * 5
    val R3 = ri(4, 12) * 5
    val Rp = R2.toDouble() * R3 / (R2 + R3)
    val Rges = R1 + Rp
    val I = U / Rges
    return ETTask("Gemischte Schaltung",
        "R1 liegt in Serie zur Parallelschaltung von R2 und R3. Wie gross ist der Gesamtstrom I?",
        svgMixed(U, R1, R2, R3), "${f(r3(I))} A",
        listOf(
            "Rp = (R2·R3)/(R2+R3) = (${R2}·${R3})/(${R2}+${R3}) = ${f(r2(Rp))} Ω",
            "Rges = R1 + Rp = $R1 + ${f(r2(Rp))} = ${f(r2(Rges))} Ω",
            "I = U / Rges = $U / ${f(r2(Rges))} = ${f(r3(I))} A"
        ))
}

private fun genWechsel(): ETTask {
    // R is 20–80 Ω. A coin flip chooses an R-L or R-C series circuit at a fixed 50 Hz, and each
    // asks for either the reactance or the impedance.
    val R = ri(4, 16) * 5
    if (Random.nextDouble() < 0.5) {
        val L = pick(listOf(0.1, 0.15, 0.2, 0.25))
        // L = 0.2 H gives 2π·50·0.2 ≈ 62.83 Ω. Z adds R and X_L as perpendicular components, so it
        // is never smaller than either of them.
        val XL = 2 * Math.PI * 50 * L
        val Z = Math.sqrt(R.toDouble() * R + XL * XL)
        val find = pick(listOf("XL", "Z"))
        if (find == "XL") {
            return ETTask("Wechselstrom", "Berechne den induktiven Blindwiderstand X_L (f = 50 Hz).",
                svgRLC(230, R, "L", "${f(L)} H"), "${f(r2(XL))} Ω",
                listOf("X_L = 2·π·f·L", "X_L = 2·π·50·${f(L)} = ${f(r2(XL))} Ω"))
        }
        return ETTask("Wechselstrom", "Berechne die Impedanz Z der R-L-Reihenschaltung (f = 50 Hz).",
            svgRLC(230, R, "L", "${f(L)} H"), "${f(r2(Z))} Ω",
            listOf("X_L = 2·π·50·${f(L)} = ${f(r2(XL))} Ω", "Z = √(R² + X_L²) = √($R² + ${f(r2(XL))}²) = ${f(r2(Z))} Ω"))
    }
    val C = pick(listOf(10, 22, 33, 47))
    // C is in µF, hence the 1e-6: 47 µF gives 1/(2π·50·47e-6) ≈ 67.73 Ω.
    val XC = 1.0 / (2 * Math.PI * 50 * C * 1e-6)
    val Z = Math.sqrt(R.toDouble() * R + XC * XC)
    val find = pick(listOf("XC", "Z"))
    if (find == "XC") {
        return ETTask("Wechselstrom", "Berechne den kapazitiven Blindwiderstand X_C (f = 50 Hz).",
            svgRLC(230, R, "C", "$C µF"), "${f(r2(XC))} Ω",
            listOf("X_C = 1 / (2·π·f·C)", "X_C = 1 / (2·π·50·${C}·10⁻⁶) = ${f(r2(XC))} Ω"))
    }
    return ETTask("Wechselstrom", "Berechne die Impedanz Z der R-C-Reihenschaltung (f = 50 Hz).",
        svgRLC(230, R, "C", "$C µF"), "${f(r2(Z))} Ω",
        listOf("X_C = 1 / (2·π·50·${C}·10⁻⁶) = ${f(r2(XC))} Ω",
            "Z = √(R² + X_C²) = √($R² + ${f(r2(XC))}²) = ${f(r2(Z))} Ω"))
}

private fun genDrehstrom(): ETTask {
    // Line voltage is fixed at 400 V. The current variant draws P in whole kilowatts and solves P
    // = √3·U·I·cosφ for I, so 12 000 W at cosφ 1 gives about 17.32 A. The power variant runs the
    // formula forward, so 10 A at 0.8 gives about 5543 W. The calculation uses the exact √3, while
    // the step text prints 1.732.
    val cos = pick(listOf(0.8, 0.85, 0.9, 1.0))
    val find = pick(listOf("P", "I"))
    if (find == "I") {
        val P = ri(3, 15) * 1000
        val I = P / (Math.sqrt(3.0) * 400 * cos)
        return ETTask("Drehstrom", "Ein Drehstromverbraucher nimmt $P W bei cosφ = ${f(cos)} auf. Wie gross ist der Strom I?",
            svgDrehstrom(400, "P=${P}W"), "${f(r2(I))} A",
            listOf("I = P / (√3 · U · cosφ)", "I = $P / (1.732 · 400 · ${f(cos)}) = ${f(r2(I))} A"))
    }
    val I = ri(5, 25)
    val P = Math.sqrt(3.0) * 400 * I * cos
    return ETTask("Drehstrom", "Ein Drehstromverbraucher führt I = $I A bei cosφ = ${f(cos)}. Wie gross ist die Wirkleistung P?",
        svgDrehstrom(400, "I=${I}A"), "${round(P).toLong()} W",
        listOf("P = √3 · U · I · cosφ", "P = 1.732 · 400 · $I · ${f(cos)} = ${round(P).toLong()} W"))
}

// ════════════════ Projektleiter-Prüfungsaufgaben ════════════════

private fun svgRaum(n: Int, area: Int, count: String = "$n"): String {
    // The room outline measures 232 × 96 px at (44, 28). Luminaire symbols sit in its top strip at
    // y 43, and the two text lines sit near its bottom.
    val x0 = 44; val y0 = 28; val w = 232; val h = 96
    var s = "<rect x=\"$x0\" y=\"$y0\" width=\"$w\" height=\"$h\" fill=\"none\" stroke=\"$WIRE\" stroke-width=\"2.4\" rx=\"4\"/>"
    // At most six luminaire symbols are drawn, but the text shows count (the real n unless given).
    // For example, n = 10 draws six symbols about 38.7 px apart.
    val sh = n.coerceIn(1, 6)
    // Symbol i is centred in the i-th of sh equal slices of the room width.
    for (i in 0 until sh) {
        val x = x0 + w * (i + 0.5) / sh
        s += "<circle cx=\"$x\" cy=\"43\" r=\"7\" fill=\"$BG\" stroke=\"$SRC\" stroke-width=\"2\"/>"
        // Three rays fan out below each circle: offsets −1, 0 and 1 start 3 px per step from the
        // centre and end 6 px per step, so the outer rays spread.
        s += "<g stroke=\"$SRC\" stroke-width=\"1.3\">" +
            (-1..1).joinToString("") { off -> "<line x1=\"${x + off * 3}\" y1=\"52\" x2=\"${x + off * 6}\" y2=\"61\"/>" } + "</g>"
    }
    // The area line contains the capital A, so newTask's unit filter keeps it; the count line has
    // none of the filtered letters and is dropped.
    s += "<text x=\"160\" y=\"98\" text-anchor=\"middle\" fill=\"$TXT\" font-size=\"12\">$count Leuchten</text>" +
        "<text x=\"160\" y=\"115\" text-anchor=\"middle\" fill=\"$TXT\" font-size=\"12\">Fläche A = $area m²</text>"
    return wrap(s, 320, 156)
}

/**
 * Primary coil at x 96, a two-line core at 114 and 122, and a secondary coil at 140 bowing the
 * other way with sweep flag 0. Each coil's arcs add up to 14 + 14 + 14 + 16 = 58 px, so it spans
 * exactly from y1 = 56 to y2 = 114, where the terminal wires attach.
 */
private fun svgTrafo(label: String): String {
    val L = 44; val y1 = 56; val y2 = 114; val cx = 118
    val coil = "<path d=\"M96 $y1 a7 7 0 0 1 0 14 a7 7 0 0 1 0 14 a7 7 0 0 1 0 14 a7 7 0 0 1 0 16\"/>" +
        "<line x1=\"114\" y1=\"48\" x2=\"114\" y2=\"122\"/><line x1=\"122\" y1=\"48\" x2=\"122\" y2=\"122\"/>" +
        "<path d=\"M140 $y1 a7 7 0 0 0 0 14 a7 7 0 0 0 0 14 a7 7 0 0 0 0 14 a7 7 0 0 0 0 16\"/>"
    var s = "<g stroke=\"$WIRE\" stroke-width=\"2.4\" fill=\"none\" stroke-linecap=\"round\">"
    s += "<line x1=\"$L\" y1=\"$y1\" x2=\"96\" y2=\"$y1\"/><line x1=\"$L\" y1=\"$y2\" x2=\"96\" y2=\"$y2\"/>"
    s += coil + "<line x1=\"140\" y1=\"$y1\" x2=\"200\" y2=\"$y1\"/><line x1=\"140\" y1=\"$y2\" x2=\"200\" y2=\"$y2\"/></g>"
    s += "<text x=\"68\" y=\"42\" text-anchor=\"middle\" fill=\"$SRC\" font-size=\"12\">N₁</text>"
    s += "<text x=\"170\" y=\"42\" text-anchor=\"middle\" fill=\"$SRC\" font-size=\"12\">N₂</text>"
    s += "<text x=\"$cx\" y=\"142\" text-anchor=\"middle\" fill=\"$TXT\" font-size=\"12\">$label</text>"
    return wrap(s, 240, 156)
}

/**
 * Power-flow picture instead of a circuit: an arrow labelled P_zu runs into the motor circle,
 * which spans x 130 to 190, and an arrow labelled P_ab runs out of it. Each arrow has a triangular
 * head at its end point, and the label line goes below.
 */
private fun svgMotorLeistung(label: String): String {
    val L = 42; val R = 280; val cy = 82; val my = 72
    var s = "<line x1=\"$L\" y1=\"$cy\" x2=\"130\" y2=\"$cy\" stroke=\"$WIRE\" stroke-width=\"2.4\"/>"
    s += "<polygon points=\"130,$cy 121,${cy - 5} 121,${cy + 5}\" fill=\"$WIRE\"/>"
    val mx = 160
    s += "<circle cx=\"$mx\" cy=\"$cy\" r=\"30\" fill=\"$BG\" stroke=\"$SRC\" stroke-width=\"2.6\"/>" +
        "<text x=\"$mx\" y=\"${cy + 7}\" text-anchor=\"middle\" fill=\"$SRC\" font-size=\"22\">M</text>"
    s += "<line x1=\"190\" y1=\"$cy\" x2=\"$R\" y2=\"$cy\" stroke=\"$WIRE\" stroke-width=\"2.4\"/>"
    s += "<polygon points=\"$R,$cy ${R - 9},${cy - 5} ${R - 9},${cy + 5}\" fill=\"$WIRE\"/>"
    s += "<text x=\"92\" y=\"$my\" text-anchor=\"middle\" fill=\"$TXT\" font-size=\"12\">P_zu</text>"
    s += "<text x=\"238\" y=\"$my\" text-anchor=\"middle\" fill=\"$TXT\" font-size=\"12\">P_ab</text>"
    s += "<text x=\"160\" y=\"138\" text-anchor=\"middle\" fill=\"$TXT\" font-size=\"12\">$label</text>"
    return wrap(s, 320, 156)
}

/**
 * A source feeds two rails, with the inductive load box at x 165 and the compensation capacitor at
 * x 245 connected between them. The capacitor's leads stop at two 22 px plates at y 79 and 97.
 */
private fun svgLastKomp(label: String): String {
    val L = 50; val R = 245; val T = 48; val B = 128
    var s = "<g stroke=\"$WIRE\" stroke-width=\"2.4\" fill=\"none\" stroke-linecap=\"round\">"
    s += "<line x1=\"$L\" y1=\"$T\" x2=\"$R\" y2=\"$T\"/><line x1=\"$L\" y1=\"$B\" x2=\"$R\" y2=\"$B\"/>"
    s += "<line x1=\"$L\" y1=\"$T\" x2=\"$L\" y2=\"70\"/><line x1=\"$L\" y1=\"106\" x2=\"$L\" y2=\"$B\"/>"
    val lx = 165
    s += "<line x1=\"$lx\" y1=\"$T\" x2=\"$lx\" y2=\"74\"/><line x1=\"$lx\" y1=\"102\" x2=\"$lx\" y2=\"$B\"/>"
    val cx = 245
    s += "<line x1=\"$cx\" y1=\"$T\" x2=\"$cx\" y2=\"79\"/><line x1=\"$cx\" y1=\"97\" x2=\"$cx\" y2=\"$B\"/>"
    s += "<line x1=\"${cx - 11}\" y1=\"79\" x2=\"${cx + 11}\" y2=\"79\"/><line x1=\"${cx - 11}\" y1=\"97\" x2=\"${cx + 11}\" y2=\"97\"/></g>"
    val b = box(lx - 16, 74, 32, 28) +
        "<text x=\"$lx\" y=\"143\" text-anchor=\"middle\" fill=\"$TXT\" font-size=\"11\">Last (ind.)</text>" +
        "<text x=\"$cx\" y=\"143\" text-anchor=\"middle\" fill=\"$TXT\" font-size=\"11\">C (Komp.)</text>" +
        "<text x=\"155\" y=\"34\" text-anchor=\"middle\" fill=\"$TXT\" font-size=\"12\">$label</text>"
    // The source circle at (50, 88) spans y 68–108 and covers the left leg's break from 70 to 106;
    // its sub-label is empty.
    return wrap(s + b + srcCircle(L, 88, "U", ""), 300, 168)
}

/**
 * Three-phase source, a two-line cable and a load box. The cable fragment carries the closing </g>
 * of the group opened below, so it must be appended after the circle and before the texts, which
 * therefore sit outside the stroke group.
 */
private fun svgKabel(label: String): String {
    val cable = "<line x1=\"70\" y1=\"64\" x2=\"250\" y2=\"64\"/><line x1=\"70\" y1=\"76\" x2=\"250\" y2=\"76\"/>" +
        "<rect x=\"250\" y=\"50\" width=\"36\" height=\"40\" rx=\"3\" fill=\"$BG\" stroke=\"$WIRE\" stroke-width=\"2.4\"/></g>"
    val genW = 22
    var s = "<g stroke=\"$WIRE\" stroke-width=\"2.4\" fill=\"none\" stroke-linecap=\"round\">"
    s += "<circle cx=\"${48}\" cy=\"70\" r=\"$genW\" fill=\"$BG\" stroke=\"$SRC\" stroke-width=\"2.6\"/>"
    s += cable
    s += "<text x=\"48\" y=\"74\" text-anchor=\"middle\" fill=\"$SRC\" font-size=\"13\">3~</text>"
    s += "<text x=\"160\" y=\"56\" text-anchor=\"middle\" fill=\"$TXT\" font-size=\"12\">$label</text>"
    s += "<text x=\"160\" y=\"96\" text-anchor=\"middle\" fill=\"$TXT\" font-size=\"11\">Leitung (Cu)</text>"
    return wrap(s, 312, 148)
}

/**
 * Same build pattern as svgKabel: a feed line, a meter box from 110 to 190 showing kWh, and a line
 * to the load box at 270. meter ends with the group's closing tag, so it has to follow the opened
 * group and precede the text elements.
 */
private fun svgZaehler(label: String): String {
    val L = 40; val R = 270; val y = 76
    val meter = "<line x1=\"190\" y1=\"$y\" x2=\"$R\" y2=\"$y\"/>" +
        "<rect x=\"270\" y=\"56\" width=\"34\" height=\"40\" rx=\"3\" fill=\"$BG\" stroke=\"$WIRE\" stroke-width=\"2.4\"/></g>"
    var s = "<g stroke=\"$WIRE\" stroke-width=\"2.4\" fill=\"none\" stroke-linecap=\"round\">"
    s += "<line x1=\"$L\" y1=\"$y\" x2=\"110\" y2=\"$y\"/>"
    s += "<rect x=\"110\" y=\"48\" width=\"80\" height=\"56\" rx=\"4\" fill=\"$BG\" stroke=\"$WIRE\" stroke-width=\"2.4\"/>"
    s += meter
    s += "<text x=\"150\" y=\"72\" text-anchor=\"middle\" fill=\"$SRC\" font-size=\"14\">kWh</text>"
    s += "<text x=\"150\" y=\"91\" text-anchor=\"middle\" fill=\"$TXT\" font-size=\"11\">Zähler</text>"
    s += "<text x=\"287\" y=\"80\" text-anchor=\"middle\" fill=\"$TXT\" font-size=\"10\">Last</text>"
    s += "<text x=\"172\" y=\"118\" text-anchor=\"middle\" fill=\"$TXT\" font-size=\"12\">$label</text>"
    return wrap(s, 320, 148)
}

// ─── Blindleistungskompensation ───
private fun genKompensation(): ETTask {
    // The capacitor has to supply the difference in reactive power between the two power factors
    // at the same P. For P = 3000 W, cosφ₁ = 0.6 gives tan ≈ 1.333 and cosφ₂ = 0.95 gives tan ≈
    // 0.329, so Qc ≈ 3014 var.
    val P = pick(listOf(1500, 2200, 3000, 4000, 5500))
    val c1 = pick(listOf(0.60, 0.65, 0.70, 0.75, 0.80))
    val c2 = pick(listOf(0.92, 0.95, 0.98))
    val th1 = Math.acos(c1)
    val th2 = Math.acos(c2)
    val Qc = P * (Math.tan(th1) - Math.tan(th2))
    val find = pick(listOf("Qc", "C"))
    // Math.round on a Double returns a Long, so the var figure prints without decimals.
    if (find == "Qc") {
        return ETTask("Blindleistungskompensation",
            "Eine Last nimmt P = $P W bei cosφ₁ = ${f(c1)} auf (U = 230 V). Welche Kondensator-Blindleistung Qc ist nötig, um auf cosφ₂ = ${f(c2)} zu verbessern?",
            svgLastKomp("P=${P} W, cosφ₁=${f(c1)}"), "${Math.round(Qc)} var",
            listOf(
                "tanφ₁ = tan(arccos ${f(c1)}) = ${f(r3(Math.tan(th1)))}",
                "tanφ₂ = tan(arccos ${f(c2)}) = ${f(r3(Math.tan(th2)))}",
                "Qc = P·(tanφ₁ − tanφ₂) = $P·(${f(r3(Math.tan(th1)))} − ${f(r3(Math.tan(th2)))}) = ${Math.round(Qc)} var"
            ))
    }
    // Capacitance from Qc = U²·2π·f·C at 230 V and 50 Hz, scaled by 1e6 to µF; the example above
    // gives about 181.4 µF. The step prints Qc rounded, while C uses the exact value.
    val C = Qc / (2 * Math.PI * 50 * 230.0 * 230.0) * 1e6
    return ETTask("Blindleistungskompensation",
        "P = $P W, U = 230 V, f = 50 Hz. Kompensation von cosφ₁ = ${f(c1)} auf cosφ₂ = ${f(c2)}. Wie gross muss der Kondensator C sein?",
        svgLastKomp("P=${P} W → cosφ₂=${f(c2)}"), "${f(r2(C))} µF",
        listOf(
            "Qc = P·(tanφ₁ − tanφ₂) = ${Math.round(Qc)} var",
            "C = Qc / (2·π·f·U²)",
            "C = ${Math.round(Qc)} / (2·π·50·230²) = ${f(r2(C))} µF"
        ))
}

// ─── R-L-Last / Motor ───
private fun genMotorRL(): ETTask {
    // One random R-L load serves all five variants: every quantity is computed up front, and the
    // when only picks which one to ask. R = 30 Ω and L = 0.1 H give X_L ≈ 31.42 Ω, Z ≈ 43.44 Ω, I
    // ≈ 5.295 A and cosφ ≈ 0.691.
    val R = pick(listOf(20, 30, 40, 50, 60))
    val L = pick(listOf(0.08, 0.10, 0.12, 0.15, 0.20))
    val XL = 2 * Math.PI * 50 * L
    val Z = Math.sqrt(R.toDouble() * R + XL * XL)
    val I = 230.0 / Z
    val cos = R / Z
    val P = I * I * R
    val S = 230.0 * I
    // In exact arithmetic S² − P² equals (I·X_L)², which is not negative. max clamps it at zero,
    // so floating-point error cannot turn the root into NaN.
    val Q = Math.sqrt(max(0.0, S * S - P * P))
    val find = pick(listOf("Z", "I", "cos", "P", "Q"))
    // The diagram is built once and shared by whichever branch is returned.
    val sv = svgRLC(230, R, "L", "${f(L)} H")
    return when (find) {
        "Z" -> ETTask("R-L-Last (Motor)", "R-L in Reihe: R = $R Ω, L = ${f(L)} H, f = 50 Hz. Wie gross ist die Impedanz Z?",
            sv, "${f(r2(Z))} Ω",
            listOf("X_L = 2·π·f·L = 2·π·50·${f(L)} = ${f(r2(XL))} Ω", "Z = √(R² + X_L²) = √(${R}² + ${f(r2(XL))}²) = ${f(r2(Z))} Ω"))
        "I" -> ETTask("R-L-Last (Motor)", "R-L: R = $R Ω, L = ${f(L)} H an U = 230 V, f = 50 Hz. Wie gross ist der Strom I?",
            sv, "${f(r3(I))} A",
            listOf("X_L = 2·π·50·${f(L)} = ${f(r2(XL))} Ω", "Z = √(${R}² + ${f(r2(XL))}²) = ${f(r2(Z))} Ω", "I = U / Z = 230 / ${f(r2(Z))} = ${f(r3(I))} A"))
        "cos" -> ETTask("R-L-Last (Motor)", "R-L: R = $R Ω, L = ${f(L)} H, f = 50 Hz. Wie gross ist der Leistungsfaktor cosφ?",
            sv, "${f(r3(cos))}",
            listOf("X_L = ${f(r2(XL))} Ω", "Z = ${f(r2(Z))} Ω", "cosφ = R / Z = $R / ${f(r2(Z))} = ${f(r3(cos))}"))
        "P" -> ETTask("R-L-Last (Motor)", "R-L-Last (R = $R Ω, L = ${f(L)} H) an U = 230 V, f = 50 Hz. Wie gross ist die Wirkleistung P?",
            sv, "${f(r2(P))} W",
            listOf("Z = ${f(r2(Z))} Ω", "I = U/Z = ${f(r3(I))} A", "P = I²·R = ${f(r3(I))}²·${R} = ${f(r2(P))} W"))
        else -> ETTask("R-L-Last (Motor)", "R-L-Last (R = $R Ω, L = ${f(L)} H) an U = 230 V, f = 50 Hz. Wie gross ist die Blindleistung Q?",
            sv, "${f(r2(Q))} var",
            listOf("I = U/Z = ${f(r3(I))} A", "S = U·I = 230·${f(r3(I))} = ${f(r2(S))} VA", "P = I²·R = ${f(r2(P))} W", "Q = √(S² − P²) = ${f(r2(Q))} var"))
    }
}

// ─── Spannungsfall ───
private fun genSpannungsfall(): ETTask {
    // Voltage drop on a three-phase copper line with κ = 56. l = 100 m, I = 32 A, cosφ = 1 and A =
    // 10 mm² give √3·3200/560 ≈ 9.90 V.
    val cos = pick(listOf(0.85, 0.90, 0.95, 1.0))
    val I = pick(listOf(16, 20, 25, 32, 40, 63))
    val l = pick(listOf(25, 40, 60, 80, 100, 120))
    val A = pick(listOf(2.5, 4.0, 6.0, 10.0, 16.0, 25.0))
    val kap = 56.0
    val dU = Math.sqrt(3.0) * l * I * cos / (kap * A)
    val find = pick(listOf("dU", "p"))
    if (find == "dU") {
        return ETTask("Spannungsfall (Drehstrom)",
            "Drehstrom 400 V: I = $I A, Länge l = $l m, Kupfer A = ${f(A)} mm² (κ = 56), cosφ = ${f(cos)}. Wie gross ist der Spannungsfall ΔU?",
            svgKabel("l=${l} m · A=${f(A)} mm²"), "${f(r2(dU))} V",
            listOf("ΔU = (√3 · l · I · cosφ) / (κ · A)", "ΔU = (1,732 · $l · $I · ${f(cos)}) / (56 · ${f(A)}) = ${f(r2(dU))} V"))
    }
    // The percentage is relative to the 400 V line voltage; the example gives about 2.47 %.
    val pct = dU / 400.0 * 100
    return ETTask("Spannungsfall (Drehstrom)",
        "Drehstrom 400 V: I = $I A, l = $l m, Cu A = ${f(A)} mm², cosφ = ${f(cos)}. Wie gross ist der Spannungsfall in Prozent?",
        svgKabel("l=${l} m · I=${I} A"), "${f(r2(pct))} %",
        listOf("ΔU = (√3·l·I·cosφ)/(κ·A) = ${f(r2(dU))} V", "ΔU% = ΔU / U · 100 = ${f(r2(dU))} / 400 · 100 = ${f(r2(pct))} %"))
}

// ─── Stern / Dreieck ───
private fun genSternDreieck(): ETTask {
    // Loads are purely resistive. In star each strand sees 400/√3 ≈ 230.9 V, and strand current
    // equals line current; in delta each strand sees the full 400 V. For R = 40 Ω, star gives
    // 5.774 A and 4000 W, while delta gives 10 A per strand, 17.32 A per line and 12 000 W, three
    // times the star power.
    val R = pick(listOf(20, 30, 40, 50, 60, 100))
    val find = pick(listOf("stern", "dreieck"))
    if (find == "stern") {
        val Us = 400.0 / Math.sqrt(3.0)
        val Istr = Us / R
        // 3·U_Str·I_Str reduces to 400²/R here, so the star power depends on R alone.
        val P = 3 * Us * Istr
        val target = pick(listOf("Is", "P"))
        return if (target == "Is") ETTask("Drehstrom Stern",
            "Sternschaltung am 400-V-Netz, je Strang R = $R Ω. Wie gross ist der Strangstrom (= Leiterstrom)?",
            svgDrehstrom(400, "Y R=${R}Ω"), "${f(r3(Istr))} A",
            listOf("U_Strang = U_L / √3 = 400 / 1,732 = ${f(r2(Us))} V", "I_Strang = U_Strang / R = ${f(r2(Us))} / $R = ${f(r3(Istr))} A"))
        else ETTask("Drehstrom Stern",
            "Sternschaltung am 400-V-Netz, je Strang R = $R Ω. Wie gross ist die Gesamtleistung P?",
            svgDrehstrom(400, "Y R=${R}Ω"), "${Math.round(P)} W",
            listOf("U_Strang = 400/√3 = ${f(r2(Us))} V", "I_Strang = ${f(r3(Istr))} A", "P = 3·U_Strang·I_Strang = 3·${f(r2(Us))}·${f(r3(Istr))} = ${Math.round(P)} W"))
    }
    val Iphs = 400.0 / R
    val iL = Math.sqrt(3.0) * Iphs
    val P = 3 * 400.0 * Iphs
    val target = pick(listOf("IL", "P"))
    return if (target == "IL") ETTask("Drehstrom Dreieck",
        "Dreieckschaltung am 400-V-Netz, je Strang R = $R Ω. Wie gross ist der Leiterstrom?",
        svgDrehstrom(400, "△ R=${R}Ω"), "${f(r3(iL))} A",
        listOf("U_Strang = U_L = 400 V", "I_Strang = U_Strang / R = 400 / $R = ${f(r3(Iphs))} A", "I_L = √3 · I_Strang = 1,732 · ${f(r3(Iphs))} = ${f(r3(iL))} A"))
    else ETTask("Drehstrom Dreieck",
        "Dreieckschaltung am 400-V-Netz, je Strang R = $R Ω. Wie gross ist die Gesamtleistung P?",
        svgDrehstrom(400, "△ R=${R}Ω"), "${Math.round(P)} W",
        listOf("I_Strang = 400 / $R = ${f(r3(Iphs))} A", "P = 3·U_Strang·I_Strang = 3·400·${f(r3(Iphs))} = ${Math.round(P)} W"))
}

// ─── Transformator ───
private fun genTrafo(): ETTask {
    // N2 is N1 divided by a chosen ratio and rounded to whole turns, so the real ratio can differ
    // from the chosen one: 1500/8 = 187.5 rounds up to 188, making ü = 1500/188 ≈ 7.98. Every
    // later value uses this recomputed ratio.
    val N1 = pick(listOf(500, 800, 1000, 1200, 1500))
    val N2 = Math.round(N1 / pick(listOf(2, 4, 5, 8, 10)).toDouble()).toInt()
    val U1 = pick(listOf(230, 400, 690))
    val I1 = pick(listOf(2, 5, 8, 10))
    val ratio = N1.toDouble() / N2
    val find = pick(listOf("U2", "I2"))
    if (find == "U2") {
        // Ideal transformer: voltage is divided by ü and current multiplied by it, so U₁·I₁ equals
        // U₂·I₂.
        val U2 = U1 / ratio
        return ETTask("Transformator",
            "Trafo (ideal): N₁ = $N1 Wdg, N₂ = $N2 Wdg, U₁ = $U1 V. Wie gross ist U₂?",
            svgTrafo("ü=${f(r2(ratio))}"), "${f(r2(U2))} V",
            listOf("ü = N₁ / N₂ = $N1 / $N2 = ${f(r2(ratio))}", "U₂ = U₁ / ü = $U1 / ${f(r2(ratio))} = ${f(r2(U2))} V"))
    }
    val I2 = I1 * ratio
    return ETTask("Transformator",
        "Trafo (ideal): N₁ = $N1, N₂ = $N2, primär I₁ = $I1 A. Wie gross ist der Sekundärstrom I₂?",
        svgTrafo("ü=${f(r2(ratio))}"), "${f(r2(I2))} A",
        listOf("ü = N₁ / N₂ = ${f(r2(ratio))}", "I₂ = I₁ · ü = $I1 · ${f(r2(ratio))} = ${f(r2(I2))} A"))
}

// ─── Wirkungsgrad ───
private fun genWirkungsgrad(): ETTask {
    // P_zu is rounded to whole watts before P_v and the recomputed η are derived, so all three
    // variants match the integers shown. P_ab = 3000 W at η = 0.88 gives P_zu = 3409 W and P_v =
    // 409 W.
    val Pab = pick(listOf(1500, 2200, 3000, 4000, 5500, 7500))
    val eta = pick(listOf(0.82, 0.85, 0.88, 0.90, 0.92))
    val Pzu = Math.round(Pab / eta).toInt()
    val Pv = Pzu - Pab
    val find = pick(listOf("Pzu", "Pv", "eta"))
    if (find == "Pzu") {
        return ETTask("Wirkungsgrad",
            "Ein Motor gibt P_ab = $Pab W ab bei η = ${f(eta)}. Wie gross ist die aufgenommene Leistung P_zu?",
            svgMotorLeistung("η=${f(eta)}"), "$Pzu W",
            listOf("η = P_ab / P_zu", "P_zu = P_ab / η = $Pab / ${f(eta)} = $Pzu W"))
    }
    if (find == "Pv") {
        return ETTask("Wirkungsgrad",
            "Motor: P_ab = $Pab W, η = ${f(eta)}. Wie gross sind die Verluste P_v?",
            svgMotorLeistung("η=${f(eta)}"), "$Pv W",
            listOf("P_zu = P_ab / η = $Pzu W", "P_v = P_zu − P_ab = $Pzu − $Pab = $Pv W"))
    }
    // η is recomputed from the rounded P_zu, so it can differ from the drawn η in later decimals:
    // 3000/3409 ≈ 0.88002, shown as 0.88.
    val etaC = Pab / Pzu.toDouble()
    return ETTask("Wirkungsgrad",
        "Ein Motor nimmt P_zu = $Pzu W auf und gibt P_ab = $Pab W ab. Wie gross ist der Wirkungsgrad η?",
        svgMotorLeistung("η = ?"), "${f(r3(etaC))}",
        listOf("η = P_ab / P_zu = $Pab / $Pzu = ${f(r3(etaC))}"))
}

// ─── Leiterquerschnitt ───
private fun genQuerschnitt(): ETTask {
    // Inverts the voltage-drop formula for the cross-section. The permitted drop is 2, 3 or 4 % of
    // 400 V, and r2 with f makes it print as 8, 12 or 16. l = 100 m, I = 32 A, cosφ = 1 and ΔU = 8
    // V give 5542.6/448 ≈ 12.37 mm², and the answer is that value to two places.
    val cos = pick(listOf(0.9, 0.95, 1.0))
    val I = pick(listOf(20, 25, 32, 40, 63))
    val l = pick(listOf(40, 60, 80, 100, 150))
    val frac = pick(listOf(0.02, 0.03, 0.04))
    val dU = r2(400.0 * frac)
    val kap = 56.0
    val A = Math.sqrt(3.0) * l * I * cos / (kap * dU)
    return ETTask("Leiterquerschnitt",
        "Drehstrom 400 V: I = $I A, l = $l m, cosφ = ${f(cos)}, zulässiger Spannungsfall ΔU = ${f(dU)} V (Cu, κ = 56). Welcher Mindest-Querschnitt A ist nötig?",
        svgKabel("l=${l} m · ΔU=${f(dU)} V"), "${f(r2(A))} mm²",
        listOf("A = (√3 · l · I · cosφ) / (κ · ΔU)", "A = (1,732 · $l · $I · ${f(cos)}) / (56 · ${f(dU)}) = ${f(r2(A))} mm²"))
}

// ─── Reihenresonanz ───
private fun genResonanz(): ETTask {
    // L is in henry and C in µF, scaled by 1e-6 inside the root: 0.1 H with 100 µF gives √(1e-5) ≈
    // 3.162e-3 and f₀ ≈ 50.33 Hz. The diagram reuses svgRLC with a nominal 10 Ω and only the coil
    // drawn; C appears only in the question text.
    val L = pick(listOf(0.05, 0.10, 0.15, 0.20, 0.30))
    val C = pick(listOf(10, 20, 40, 60, 100)) // µF
    val f0 = 1.0 / (2 * Math.PI * Math.sqrt(C * L * 1e-6))
    return ETTask("Reihenresonanz",
        "R-L-C-Reihe: L = ${f(L)} H, C = $C µF. Bei welcher Frequenz f₀ tritt Resonanz auf?",
        svgRLC(230, 10, "L", "${f(L)} H"), "${f(r2(f0))} Hz",
        listOf("f₀ = 1 / (2·π·√(L·C))", "f₀ = 1 / (2·π·√(${f(L)}·${C}·10⁻⁶)) = ${f(r2(f0))} Hz"))
}

// ─── Energiekosten ───
private fun genEnergiekosten(): ETTask {
    // Wh is an Int, P times hours: 2200 W for 5 h gives 11 000 Wh = 11 kWh, which at 0.25 per kWh
    // costs 2.75 CHF.
    val P = pick(listOf(1500, 2200, 3000, 5000, 7500))
    val h = pick(listOf(3, 5, 8, 10, 12))
    val preis = pick(listOf(0.18, 0.21, 0.25, 0.29)) // CHF/kWh
    val Wh = P * h
    val kWh = Wh / 1000.0
    val kosten = kWh * preis
    val find = pick(listOf("W", "k"))
    return if (find == "W") ETTask("Energiekosten",
        "Ein Verbraucher mit P = $P W läuft $h h. Wie viel Energie W in kWh?",
        svgZaehler("P=${P} W · $h h"), "${f(r2(kWh))} kWh",
        listOf("W = P · t = $P · $h = $Wh Wh", "W = ${f(r2(kWh))} kWh"))
    else ETTask("Energiekosten",
        "P = $P W, Betrieb $h h, Strompreis ${f(preis)} CHF/kWh. Wie hoch sind die Energiekosten?",
        svgZaehler("P=${P} W · ${f(preis)} CHF/kWh"), "${f(r2(kosten))} CHF",
        listOf("W = P · t = ${f(r2(kWh))} kWh", "Kosten = W · Preis = ${f(r2(kWh))} · ${f(preis)} = ${f(r2(kosten))} CHF"))
}

// ─── Beleuchtung ───
private fun genBeleuchtung(): ETTask {
    // Simplified lumen method with no losses, where mean illuminance is total flux over area: 10
    // luminaires of 3000 lm on 50 m² give 600 lx.
    val n = pick(listOf(6, 8, 10, 12, 15))
    val flux = pick(listOf(2000, 3000, 3500, 4000, 5000)) // lm je Leuchte
    val A = pick(listOf(20, 30, 40, 50, 60)) // m²
    val find = pick(listOf("E", "n"))
    if (find == "E") {
        val E = n.toDouble() * flux / A
        return ETTask("Beleuchtung",
            "$n Leuchten à $flux lm beleuchten einen Raum von $A m². Wie gross ist die mittlere Beleuchtungsstärke E (vereinfacht)?",
            svgRaum(n, A), "${Math.round(E)} lx",
            listOf("E = (n · Φ) / A", "E = ($n · $flux) / $A = ${Math.round(E)} lx"))
    }
    val E = pick(listOf(300, 500))
    // The required count is rounded up with ceil, since a fractional luminaire would fall short of
    // the target: 500 lx on 30 m² with 4000 lm each needs 3.75, so 4.
    val nReq = E.toDouble() * A / flux
    // svgRaum(1, A, "?") draws a single symbol and prints "? Leuchten" because the count is the
    // unknown.
    return ETTask("Beleuchtung",
        "Ein Raum von $A m² soll E = $E lx erhalten. Leuchten mit je $flux lm. Wie viele Leuchten n sind nötig (vereinfacht)?",
        svgRaum(1, A, "?"), "${ceil(nReq).toInt()} Stück",
        listOf("n = (E · A) / Φ", "n = ($E · $A) / $flux = ${f(r2(nReq))} → aufgerundet ${ceil(nReq).toInt()}"))
}

// ════════════════ Lehrjahr-Filter ════════════════
fun topicsForLehrjahr(lj: Int): List<ETTopic> {
    // The year is clamped to 1..4, so 0 or less behaves like year 1, giving the six year-1 topics,
    // and 5 or more behaves like year 4. Entries with pl set are excluded whatever their lj.
    val safe = max(1, min(4, lj))
    return ET_TOPICS.filter { !it.pl && it.lj <= safe }
}
/**
 * Returns the entries whose pl flag is set, in table order; the year-5 entries pass true for it.
 */
fun projektleiterTopics(): List<ETTopic> = ET_TOPICS.filter { it.pl }

// Beschriftungen mit Einheit aus dem Schaltbild werden als "gegeben" übernommen.
fun newTask(topicKey: String): ETTask {
    // An unknown key falls back to the first table entry instead of failing, and the task then
    // carries that entry's key, not the requested one.
    val topic = ET_TOPICS.firstOrNull { it.key == topicKey } ?: ET_TOPICS[0]
    val t = topic.gen()
    // Takes each trimmed text node of the schematic and keeps those longer than one character that
    // contain Ω, V, A, W, H, F or "cos". For the Ohm U variant the labels "R 35Ω", "U" and "?V"
    // yield "R 35Ω, ?V": the bare "U" is too short, and the placeholder passes the unit test.
    // distinct drops repeated labels and keeps first-occurrence order.
    val labels = gegebenRegex.findAll(t.circuit).map { m -> m.groupValues[1].trim() }
        .filter { s -> s.length > 1 && s.contains(Regex("[ΩVAWHF]|cos")) }
        .distinct().joinToString(", ")
    // copy sets gegeben, topicKey and formeln here, so the generators leave these three to this
    // step.
    return t.copy(gegeben = labels, topicKey = topic.key, formeln = topic.formeln)
}
