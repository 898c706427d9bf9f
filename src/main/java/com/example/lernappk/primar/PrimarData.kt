/*
 * Supplies the grade catalogue and the randomised exercise generators for a school learning app.
 * Grades 1–6 are primary, codes 7–9 are secondary years and codes 17–19 are Realschule years.
 * niveauForKlasse and jahrLabel turn a grade code into a level string and a year.
 * faecherFuerKlasse picks the subjects for that code, and generatorenFuerFachKlasse filters
 * GENERATOREN by subject, level and minimum grade or year, returning GenInfo entries whose keys
 * are the lookup keys of getGenerator. Each Generator's gen lambda builds anzahl PrimarAufgabe
 * items, either with a text answer or with an option list plus the index of the correct option;
 * randomness comes from kotlin.random.Random via pick and rnd.
 */
package com.example.lernappk.primar

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.random.Random

/** Daten für Primar-/Sekundar-/Realschule (Inhalte auf Deutsch). */
object PrimarData {
    /**
     * Primary grades are the plain numbers 1 to 6, so jahrLabel and klasseLabel show them
     * unchanged.
     */
    val KLASSEN: List<Int> = (1..6).toList()
    /**
     * Secondary codes start at 7; jahrLabel maps them to years 1–3 by subtracting 6.
     */
    val SEK_KLASSEN = listOf(7, 8, 9)
    /**
     * Realschule codes sit at 17–19 so one Int carries both track and year; jahrLabel subtracts
     * 16, and niveauForKlasse must test 17 before 7 to keep them apart.
     */
    val REAL_KLASSEN = listOf(17, 18, 19)

    /**
     * Keys here are the same strings used in Generator.fach. Entries are fetched with !!, so
     * renaming a key without updating those lookups throws a NullPointerException, either during
     * object initialisation or when faecherFuerKlasse runs.
     */
    private val FAECHER = linkedMapOf(
        "deutsch" to Fach("deutsch", "Deutsch", ""),
        "mathematik" to Fach("mathematik", "Mathematik", ""),
        "nmg" to Fach("nmg", "Natur, Mensch, Gesellschaft", ""),
        "franzoesisch" to Fach("franzoesisch", "Französisch", ""),
        "englisch" to Fach("englisch", "Englisch", ""),
        "medien" to Fach("medien", "Medien & Informatik", ""),
        "uhrzeit" to Fach("uhrzeit", "Uhrzeit", ""),
    )

    /**
     * Must stay declared after FAECHER: object properties initialise in text order, and the !!
     * lookups would fail if FAECHER were not built yet. Shared subjects reuse the primary Fach
     * instances, and this insertion order is the order returned for every code from 7 up.
     */
    private val FAECHER_OBERSTUFE = linkedMapOf(
        "deutsch" to FAECHER["deutsch"]!!,
        "mathematik" to FAECHER["mathematik"]!!,
        "franzoesisch" to FAECHER["franzoesisch"]!!,
        "englisch" to FAECHER["englisch"]!!,
        "nt" to Fach("nt", "Natur & Technik", ""),
        "rzg" to Fach("rzg", "Räume, Zeiten, Gesellschaften", ""),
        "wah" to Fach("wah", "Wirtschaft, Arbeit, Haushalt", ""),
        "medien" to FAECHER["medien"]!!,
    )

    /**
     * Thresholds are tested from the top down. For example, k=18 gives realschule and k=8 gives
     * sekundarschule, while any k below 7, including 0 or negative values, falls through to
     * grundschule.
     */
    fun niveauForKlasse(k: Int): String = when {
        k >= 17 -> "realschule"
        k >= 7 -> "sekundarschule"
        else -> "grundschule"
    }

    /**
     * Derives the display name from the level string rather than from k, so the grundschule level
     * is shown as "Primarschule".
     */
    fun niveauName(k: Int): String = when (niveauForKlasse(k)) {
        "realschule" -> "Realschule"
        "sekundarschule" -> "Sekundarschule"
        else -> "Primarschule"
    }

    /** Anzeigename einer Klasse: "3. Klasse" / "1. Jahr" (Sek) / "1. Jahr" (Real). */
    fun klasseLabel(k: Int): String =
        if (k >= 7) "${jahrLabel(k)}. Jahr" else "$k. Klasse"

    /**
     * Returns a new list on each call. Example: k=2 gives deutsch, mathematik, nmg, uhrzeit; k=4
     * gives deutsch, mathematik, nmg, englisch, medien; k=5 inserts franzoesisch between englisch
     * and medien.
     */
    fun faecherFuerKlasse(k: Int): List<Fach> {
        // Secondary and Realschule codes share the same upper-school subject list, with no
        // per-year differences.
        if (k >= 7) return FAECHER_OBERSTUFE.values.toList()
        val liste = mutableListOf(
            FAECHER["deutsch"]!!, FAECHER["mathematik"]!!, FAECHER["nmg"]!!
        )
        // The clock subject is offered only up to grade 2, and it is never paired with English or
        // media.
        if (k <= 2) liste.add(FAECHER["uhrzeit"]!!)
        if (k >= 3) liste.add(FAECHER["englisch"]!!)
        if (k >= 5) liste.add(FAECHER["franzoesisch"]!!)
        // Added after the French check so that, from grade 5 on, medien stays last in the list.
        if (k >= 3) liste.add(FAECHER["medien"]!!)
        return liste
    }

    /**
     * Searches the primary map first; the shared keys map to the same instance in both maps, so
     * only nt, rzg and wah actually come from the second map.
     */
    fun fachByKey(key: String): Fach? = FAECHER[key] ?: FAECHER_OBERSTUFE[key]

    // ---- Generator-Bibliothek ----

    data class Generator(
        val name: String,
        val fach: String,
        val minKlasse: Int = 1,
        val stufe: String = "grundschule", // grundschule | sekundarschule | realschule | oberstufe | alle
        val minJahr: Int = 1,
        val typ: String = "eingabe", // eingabe | mc
        val hinweis: String = "",
        val gen: (niveau: Int, anzahl: Int) -> List<PrimarAufgabe>,
    )

    /**
     * Picks a uniformly random element; an empty list makes Random.nextInt(0) throw
     * IllegalArgumentException.
     */
    private fun <T> pick(a: List<T>): T = a[Random.nextInt(a.size)]
    /**
     * Both bounds are inclusive because nextInt's upper bound is exclusive; max must be at least
     * min, otherwise nextInt throws.
     */
    private fun rnd(min: Int, max: Int): Int = Random.nextInt(min, max + 1)

    /**
     * Number range per grade: 20 for grade 1 or lower, 100 for grade 2, 1000 for grade 3, 10000
     * for grade 4 and 100000 from grade 5 up.
     */
    private fun raum(k: Int) = when {
        k <= 1 -> 20; k == 2 -> 100; k == 3 -> 1000; k == 4 -> 10000; else -> 100000
    }

    /**
     * 26 letters at indices 0..25; alphabet_nach relies on this to read ABC[i + 1].
     */
    private val ABC = ('A'..'Z').toList()
    private val NAMEN = listOf("Anna", "Tim", "Lena", "Luca", "Mia", "Nico", "Sara", "Jan", "Lara", "Elia")
    private val DINGE = listOf("Äpfel", "Stifte", "Murmeln", "Bonbons", "Karten", "Sticker")

    /**
     * Euclid's algorithm on absolute values, so signs are ignored and gcd(0, 0) is 0. Trace for
     * gcd(12, 18): (12,18) → (18,12) → (12,6) → (6,0), giving 6.
     */
    private fun gcd(a0: Int, b0: Int): Int {
        var a = abs(a0)
        var b = abs(b0)
        while (b != 0) { val t = b; b = a % b; a = t }
        return a
    }

    /**
     * Each entry is two legs followed by the hypotenuse, and every entry satisfies a² + b² = c²
     * (for example 20² + 21² = 841 = 29²), so the pythagoras answer is exact.
     */
    private val TRIPEL = listOf(
        listOf(3, 4, 5), listOf(6, 8, 10), listOf(5, 12, 13), listOf(8, 15, 17),
        listOf(9, 12, 15), listOf(7, 24, 25), listOf(20, 21, 29)
    )

    // Kleiner Uhrzeit-Hilfsblock (Uhr ablesen)
    private fun hour12(i: Int) = ((i + 11) % 12) + 1
    /**
     * Half past and quarter to are named after the following hour, using hour12 to wrap 12 to 1.
     * Example: h=12, m=30 gives hour12(13) = ((13+11)%12)+1 = 1, so the text is "halb 1". Any
     * other minute is shown digitally, e.g. 3 and 5 become "3:05".
     */
    private fun uhrText(h: Int, m: Int): String = when (m) {
        0 -> "$h Uhr"
        15 -> "Viertel nach $h"
        30 -> "halb ${hour12(h + 1)}"
        45 -> "Viertel vor ${hour12(h + 1)}"
        else -> "$h:" + "$m".padStart(2, '0')
    }

    /** Vier Antwortoptionen (mischt die richtige zufällig ein). */
    private fun mcAus(
        frage: String, korrekt: String, pool: List<String>, clockH: Int = -1, clockM: Int = 0
    ): PrimarAufgabe {
        // A linked set removes duplicates, so a distractor drawn equal to korrekt or to an earlier
        // option is absorbed rather than shown twice.
        val set = linkedSetOf(korrekt)
        var guard = 0
        // The guard stops after 80 draws, so a pool with fewer than four distinct values produces
        // fewer options instead of looping forever.
        while (set.size < 4 && guard < 80) { set.add(pick(pool)); guard++ }
        val opts = set.toMutableList()
        // The correct answer is always inserted first, so shuffling is needed. richtig is
        // therefore looked up only after the shuffle.
        java.util.Collections.shuffle(opts)
        // indexOf cannot return -1 here because korrekt is in the set. clockH defaults to -1 for
        // questions that do not involve a clock.
        return PrimarAufgabe(frage, antworten = opts, richtig = opts.indexOf(korrekt), clockHour = clockH, clockMinute = clockM)
    }

    // ---- Sprach-Daten: Vokabeln, deutsche Nomen ----

    private val VOK_FR = listOf(
        "le chien" to "der Hund", "le chat" to "die Katze", "la maison" to "das Haus",
        "l'école" to "die Schule", "le livre" to "das Buch", "rouge" to "rot",
        "bleu" to "blau", "vert" to "grün", "jaune" to "gelb", "noir" to "schwarz",
        "blanc" to "weiss", "la pomme" to "der Apfel", "le pain" to "das Brot",
        "l'eau" to "das Wasser", "le lait" to "die Milch", "bonjour" to "guten Tag",
        "merci" to "danke", "oui" to "ja", "non" to "nein", "le soleil" to "die Sonne",
        "la lune" to "der Mond", "le jour" to "der Tag", "la nuit" to "die Nacht",
        "grand" to "gross", "petit" to "klein", "manger" to "essen", "boire" to "trinken",
        "dormir" to "schlafen", "le père" to "der Vater", "la mère" to "die Mutter",
        "la ville" to "die Stadt", "la voiture" to "das Auto", "le train" to "der Zug",
        "l'arbre" to "der Baum", "la fleur" to "die Blume")

    /**
     * The German halves of these pairs also serve as the distractor pool in vok_englisch, which
     * means the right answer can be drawn again as a distractor; mcAus's set absorbs that.
     */
    private val VOK_EN = listOf(
        "dog" to "der Hund", "cat" to "die Katze", "house" to "das Haus",
        "school" to "die Schule", "book" to "das Buch", "red" to "rot",
        "blue" to "blau", "green" to "grün", "yellow" to "gelb", "black" to "schwarz",
        "white" to "weiss", "apple" to "der Apfel", "bread" to "das Brot",
        "water" to "das Wasser", "milk" to "die Milch", "hello" to "hallo",
        "thank you" to "danke", "yes" to "ja", "no" to "nein", "sun" to "die Sonne",
        "moon" to "der Mond", "day" to "der Tag", "night" to "die Nacht",
        "big" to "gross", "small" to "klein", "to eat" to "essen", "to drink" to "trinken",
        "to sleep" to "schlafen", "father" to "der Vater", "mother" to "die Mutter",
        "city" to "die Stadt", "car" to "das Auto", "train" to "der Zug",
        "tree" to "der Baum", "flower" to "die Blume")

    /** Deutsche Nomen: Wort, Artikel, Plural — für Artikel und Mehrzahl. */
    private val DE_NOMEN = listOf(
        Triple("Hund", "der", "Hunde"), Triple("Katze", "die", "Katzen"),
        Triple("Haus", "das", "Häuser"), Triple("Kind", "das", "Kinder"),
        Triple("Auto", "das", "Autos"), Triple("Baum", "der", "Bäume"),
        Triple("Blume", "die", "Blumen"), Triple("Buch", "das", "Bücher"),
        Triple("Schule", "die", "Schulen"), Triple("Apfel", "der", "Äpfel"),
        Triple("Tisch", "der", "Tische"), Triple("Stuhl", "der", "Stühle"),
        Triple("Mann", "der", "Männer"), Triple("Frau", "die", "Frauen"),
        Triple("Tag", "der", "Tage"), Triple("Nacht", "die", "Nächte"),
        Triple("Hand", "die", "Hände"), Triple("Auge", "das", "Augen"),
        Triple("Stadt", "die", "Städte"), Triple("Land", "das", "Länder"),
        Triple("Berg", "der", "Berge"), Triple("Vogel", "der", "Vögel"),
        Triple("Fisch", "der", "Fische"), Triple("Wort", "das", "Wörter"),
        Triple("Maus", "die", "Mäuse"), Triple("Blatt", "das", "Blätter"),
        Triple("Schaf", "das", "Schafe"),
    )

    /** gen(niveau, anzahl) erzeugt Aufgaben für das Schwierigkeits-Niveau (= Klassenstufe). */
    val GENERATOREN: LinkedHashMap<String, Generator> = linkedMapOf(
        "addition" to Generator("Addition", "mathematik", 1, gen = { n, a ->
            List(a) {
                // y is capped at r - x so the sum never exceeds the grade's range. Example: n=2
                // gives r=100; with x=70, y is at most 30.
                val r = raum(n); val x = rnd(1, r - 1); val y = rnd(1, r - x)
                PrimarAufgabe("$x + $y", "${x + y}")
            }
        }),

        "subtraktion" to Generator("Subtraktion", "mathematik", 1, gen = { n, a ->
            List(a) {
                // y is drawn from 0..x, so the difference is never negative and can be 0.
                val r = raum(n); val x = rnd(2, r); val y = rnd(0, x)
                PrimarAufgabe("$x − $y", "${x - y}")
            }
        }),

        "verdoppeln" to Generator("Verdoppeln", "mathematik", 1, gen = { n, a ->
            List(a) {
                // Capping x at half the range keeps the doubled value within raum(n); grade 1
                // gives x in 1..10 and results up to 20.
                val x = rnd(1, raum(n) / 2)
                PrimarAufgabe("Verdopple $x", "${x * 2}")
            }
        }),

        "halbieren" to Generator("Halbieren", "mathematik", 2, gen = { n, a ->
            List(a) {
                // Multiplying by 2 makes the number even, so halving always gives a whole number;
                // grade 2 yields 2..100.
                val x = rnd(1, raum(n) / 2) * 2
                PrimarAufgabe("Halbiere $x", "${x / 2}")
            }
        }),

        "vergleichen" to Generator(
            "Vergleichen (< > =)", "mathematik", 1, typ = "mc",
            hinweis = "< heisst «kleiner» · > heisst «grösser» · = heisst «gleich». Tipp: die offene Seite zeigt zur grösseren Zahl.",
            gen = { n, a ->
                List(a) {
                    // Both sides come from the same inclusive range, so equal numbers, and thus
                    // the "=" option, can occur.
                    val x = rnd(0, raum(n)); val y = rnd(0, raum(n))
                    val zeichen = if (x < y) "<" else if (x > y) ">" else "="
                    val opts = listOf("<", ">", "=")
                    // The answer text is left empty; the correct choice is the index of the sign
                    // in the fixed order < > =, which is not shuffled.
                    PrimarAufgabe("Was passt?   $x ___ $y", "", opts, opts.indexOf(zeichen))
                }
            }),

        "zahlenreihe" to Generator("Zahlenreihen", "mathematik", 1, gen = { n, a ->
            List(a) {
                // Grades up to 2 get a step of at most 5 and a start of at most 10. The expected
                // answer is the fifth term: for start 3 and step 4 the shown terms are 3, 7, 11,
                // 15 and the answer is 19.
                val added = rnd(1, if (n <= 2) 5 else 10)
                val start = rnd(1, if (n <= 2) 10 else 50)
                val zahlen = (0..3).map { start + it * added }
                PrimarAufgabe("${zahlen.joinToString(", ")}, ?", "${start + 4 * added}")
            }
        }),

        "einmaleins" to Generator("Kleines 1×1", "mathematik", 2, gen = { _, a ->
            List(a) {
                // The level is ignored; factors always stay in 2..10.
                val x = rnd(2, 10); val y = rnd(2, 10)
                PrimarAufgabe("$x × $y", "${x * y}")
            }
        }),

        "multiplikation" to Generator("Multiplikation", "mathematik", 3, gen = { n, a ->
            List(a) {
                // Grade 3 gives x in 2..12 and y in 2..9; from grade 4 x goes up to 20, and from
                // grade 5 y goes up to 12.
                val x = rnd(2, if (n >= 4) 20 else 12); val y = rnd(2, if (n >= 5) 12 else 9)
                PrimarAufgabe("$x × $y", "${x * y}")
            }
        }),

        "division" to Generator("Division (ohne Rest)", "mathematik", 3, gen = { n, a ->
            List(a) {
                // Built backwards from divisor and quotient, so the division has no remainder.
                // Example: y=7 and erg=6 show "42 ÷ 7" with answer 6.
                val y = rnd(2, 10); val erg = rnd(2, if (n >= 4) 20 else 10)
                PrimarAufgabe("${y * erg} ÷ $y", "$erg")
            }
        }),

        "runden" to Generator("Runden", "mathematik", 3, gen = { n, a ->
            List(a) {
                // x starts at 10 or 100 so it is never below the rounding step.
                val r = raum(n)
                val x = rnd(if (n >= 4) 100 else 10, r)
                val schritt = if (n >= 4) 100 else 10
                // roundToInt rounds halves upward for these positive values. Example: 45 to tens
                // gives 4.5, then 5, then 50; 1250 to hundreds gives 13, then 1300.
                PrimarAufgabe(
                    "Runde $x auf " + (if (schritt == 10) "Zehner" else "Hunderter"),
                    "${(x.toDouble() / schritt).roundToInt() * schritt}"
                )
            }
        }),

        "textaufgabe" to Generator("Textaufgaben", "mathematik", 2, gen = { n, a ->
            List(a) {
                val name = pick(NAMEN); val ding = pick(DINGE)
                // The number limit grows with the grade: 20 up to grade 2, 100 for grade 3 and
                // 1000 above.
                val limit = if (n <= 2) 20 else if (n == 3) 100 else 1000
                // Multiplication stories appear only from grade 4.
                val art = pick(if (n >= 4) listOf("add", "sub", "mul") else listOf("add", "sub"))
                if (art == "mul") {
                    val x = rnd(2, 9); val y = rnd(2, 9)
                    PrimarAufgabe("$name kauft $x Päckli mit je $y $ding. Wie viele sind es?", "${x * y}")
                } else if (art == "sub") {
                    // x is at least 5 and y at most x, so what remains lies in 0..x-1.
                    val x = rnd(5, limit); val y = rnd(1, x)
                    PrimarAufgabe("$name hat $x $ding und gibt $y ab. Wie viele bleiben?", "${x - y}")
                } else {
                    // The same bounding as in addition keeps the total at or below limit.
                    val x = rnd(1, limit - 1); val y = rnd(1, limit - x)
                    PrimarAufgabe("$name hat $x $ding und bekommt $y dazu. Wie viele sind es?", "${x + y}")
                }
            }
        }),

        "geld" to Generator("Geld (Franken & Rappen)", "mathematik", 2, gen = { n, a ->
            List(a) {
                // Up to grade 2 only whole francs are used; from grade 3 rappen are added in steps
                // of 5 from 0 to 95, e.g. 3 Fr. 45 Rp. gives 345.
                if (n <= 2) {
                    val f = rnd(1, 20)
                    PrimarAufgabe("$f Franken = ? Rappen", "${f * 100}")
                } else {
                    val f = rnd(1, 20); val rp = rnd(0, 19) * 5
                    PrimarAufgabe("$f Fr. $rp Rp. = ? Rappen", "${f * 100 + rp}")
                }
            }
        }),

        "zeit" to Generator("Zeit umrechnen", "mathematik", 3, gen = { _, a ->
            List(a) {
                // Chooses minutes-to-seconds or hours-to-minutes with equal chance; the level is
                // not used.
                val art = pick(listOf("hm", "ms"))
                if (art == "ms") {
                    val m = rnd(1, 10)
                    PrimarAufgabe("$m Minuten = ? Sekunden", "${m * 60}")
                } else {
                    val std = rnd(1, 12)
                    PrimarAufgabe("$std Stunden = ? Minuten", "${std * 60}")
                }
            }
        }),

        "masse" to Generator("Masse umrechnen", "mathematik", 3, gen = { n, a ->
            List(a) {
                // Kilometre tasks join the mix only from grade 4; the else branch below handles
                // "mcm".
                val art = pick(if (n >= 4) listOf("mcm", "kmm", "cmmm") else listOf("mcm", "cmmm"))
                when (art) {
                    "kmm" -> {
                        val km = rnd(1, 9)
                        PrimarAufgabe("$km km = ? m", "${km * 1000}")
                    }
                    "cmmm" -> {
                        val cm = rnd(1, 50)
                        PrimarAufgabe("$cm cm = ? mm", "${cm * 10}")
                    }
                    else -> {
                        val m = rnd(1, 20)
                        PrimarAufgabe("$m m = ? cm", "${m * 100}")
                    }
                }
            }
        }),

        "bruchteil" to Generator("Bruchteile", "mathematik", 4, gen = { _, a ->
            List(a) {
                // wert is a multiple of nenner, so the fraction part is a whole number between 2
                // and 10.
                val nenner = pick(listOf(2, 3, 4, 5, 10)); val wert = rnd(2, 10) * nenner
                PrimarAufgabe("1/$nenner von $wert", "${wert / nenner}")
            }
        }),

        "umfang" to Generator("Geometrie: Umfang", "mathematik", 4, gen = { _, a ->
            List(a) {
                // Square or rectangle with equal chance; the rectangle perimeter is 2·(x + y),
                // e.g. 3 × 5 gives 16.
                if (pick(listOf("q", "r")) == "q") {
                    val s = rnd(2, 20)
                    PrimarAufgabe("Quadrat, Seite $s cm. Umfang in cm?", "${s * 4}")
                } else {
                    val x = rnd(2, 20); val y = rnd(2, 20)
                    PrimarAufgabe("Rechteck $x × $y cm. Umfang in cm?", "${(x + y) * 2}")
                }
            }
        }),

        "flaeche" to Generator("Geometrie: Fläche", "mathematik", 4, gen = { _, a ->
            List(a) {
                // Same shape choice as for perimeter; the area ranges from 4 to 400 cm².
                if (pick(listOf("q", "r")) == "q") {
                    val s = rnd(2, 20)
                    PrimarAufgabe("Quadrat, Seite $s cm. Fläche in cm²?", "${s * s}")
                } else {
                    val x = rnd(2, 20); val y = rnd(2, 20)
                    PrimarAufgabe("Rechteck $x × $y cm. Fläche in cm²?", "${x * y}")
                }
            }
        }),

        "prozent" to Generator("Prozentrechnen", "mathematik", 6, gen = { _, a ->
            List(a) {
                // All bases are multiples of 20 and all rates are multiples of 5, so p·basis is
                // divisible by 100 and the integer division is exact, e.g. 25% of 60 is 1500/100 =
                // 15.
                val p = pick(listOf(10, 20, 25, 50)); val basis = pick(listOf(20, 40, 60, 80, 100, 200))
                PrimarAufgabe("$p% von $basis", "${p * basis / 100}")
            }
        }),

        "negative" to Generator("Negative Zahlen", "mathematik", 6, gen = { _, a ->
            List(a) {
                // Both operands range from -20 to 20, so results stay within -40..40.
                val x = rnd(-20, 20); val y = rnd(-20, 20)
                val op = pick(listOf("+", "−"))
                val erg = if (op == "+") x + y else x - y
                // A negative second operand is wrapped in parentheses: x=-3, "−", y=-5 shows "-3 −
                // (-5)" with answer 2.
                val jAnz = if (y < 0) "($y)" else "$y"
                PrimarAufgabe("$x $op $jAnz", "$erg")
            }
        }),

        "alphabet_nach" to Generator("Alphabet: nächster Buchstabe", "deutsch", 1, gen = { _, a ->
            List(a) {
                // i stops at 24, so ABC[i + 1] is at most 'Z' and there is never a question about
                // the letter after Z.
                val i = rnd(0, 24)
                PrimarAufgabe("Welcher Buchstabe kommt nach ${ABC[i]}?", "${ABC[i + 1]}")
            }
        }),

        // ---- Sekundarschule (Jahr = k - 6) ----
        "terme_zusammenfassen" to Generator("Terme zusammenfassen", "mathematik",
            stufe = "sekundarschule", minJahr = 1, gen = { _, a ->
                List(a) {
                    val p = rnd(2, 12); val q = rnd(2, 12)
                    // The answer is the coefficient sum with x appended, e.g. 3x + 5x gives "8x".
                    PrimarAufgabe("Fasse zusammen: ${p}x + ${q}x", "${p + q}x")
                }
            }),

        "lineare_gleichung" to Generator("Lineare Gleichungen", "mathematik",
            stufe = "sekundarschule", minJahr = 1, gen = { _, a ->
                List(a) {
                    // The equation is built from the chosen solution: p=3, x=4, q=5 shows "3x + 5
                    // = 17", and the answer is 4.
                    val x = rnd(1, 20); val p = rnd(2, 9); val q = rnd(1, 30)
                    PrimarAufgabe("Löse: ${p}x + $q = ${p * x + q};  x", "$x")
                }
            }),

        "klammer_ausrechnen" to Generator("Klammern ausrechnen", "mathematik",
            stufe = "sekundarschule", minJahr = 1, gen = { _, a ->
                List(a) {
                    val x = rnd(2, 12); val y = rnd(2, 20); val z = rnd(2, 20)
                    PrimarAufgabe("$x · ($y + $z)", "${x * (y + z)}")
                }
            }),

        "quadratzahl" to Generator("Quadratzahlen", "mathematik",
            stufe = "sekundarschule", minJahr = 1, gen = { _, a ->
                List(a) {
                    val x = rnd(2, 25)
                    PrimarAufgabe("$x²", "${x * x}")
                }
            }),

        "ggt" to Generator("ggT (grösster gemeinsamer Teiler)", "mathematik",
            stufe = "sekundarschule", minJahr = 1, gen = { _, a ->
                List(a) {
                    // The answer comes from gcd, e.g. 24 and 36 give 12.
                    val x = rnd(6, 60); val y = rnd(6, 60)
                    PrimarAufgabe("ggT von $x und $y", "${gcd(x, y)}")
                }
            }),

        "kgv" to Generator("kgV (kleinstes gemeinsames Vielfaches)", "mathematik",
            stufe = "sekundarschule", minJahr = 1, gen = { _, a ->
                List(a) {
                    val x = rnd(2, 15); val y = rnd(2, 15)
                    // Uses lcm = x·y / gcd, e.g. 4 and 6 give 24 / 2 = 12; the division is exact
                    // because the gcd divides x.
                    PrimarAufgabe("kgV von $x und $y", "${x * y / gcd(x, y)}")
                }
            }),

        "prozentsatz" to Generator("Prozentsatz bestimmen", "mathematik",
            stufe = "sekundarschule", minJahr = 2, gen = { _, a ->
                List(a) {
                    // Rates are multiples of 5 and bases are multiples of 20, so the part shown
                    // below is exact, e.g. 75% of 20 shows 15.
                    val p = pick(listOf(10, 20, 25, 50, 75, 5, 40))
                    val basis = pick(listOf(20, 40, 60, 80, 100, 200, 400))
                    PrimarAufgabe("Wie viel % sind ${p * basis / 100} von $basis?", "$p")
                }
            }),

        "zins" to Generator("Zinsrechnen (1 Jahr)", "mathematik",
            stufe = "sekundarschule", minJahr = 2, gen = { _, a ->
                List(a) {
                    // Capitals are multiples of 100, so kap·pr/100 is a whole number of francs,
                    // e.g. 500 at 3% gives 15.
                    val kap = pick(listOf(100, 200, 500, 1000, 2000, 5000))
                    val pr = pick(listOf(1, 2, 3, 4, 5, 10))
                    PrimarAufgabe("$kap Fr. Kapital, $pr% Zins pro Jahr. Zins nach 1 Jahr in Fr.?",
                        "${kap * pr / 100}")
                }
            }),

        "potenz" to Generator("Potenzen", "mathematik",
            stufe = "sekundarschule", minJahr = 2, gen = { _, a ->
                List(a) {
                    val x = rnd(2, 6); val e = rnd(2, 4)
                    // The fold multiplies x once for each of the e list elements, starting from 1,
                    // e.g. 3^4 gives 81; the largest result is 6^4 = 1296.
                    PrimarAufgabe("$x^$e", "${List(e) { x }.fold(1) { acc, _ -> acc * x }}")
                }
            }),

        "wurzel" to Generator("Quadratwurzeln", "mathematik",
            stufe = "sekundarschule", minJahr = 2, gen = { _, a ->
                List(a) {
                    // The radicand is built as a perfect square, so the root is the whole number
                    // x.
                    val x = rnd(2, 25)
                    PrimarAufgabe("√${x * x}", "$x")
                }
            }),

        "volumen_quader" to Generator("Volumen Quader", "mathematik",
            stufe = "sekundarschule", minJahr = 2, gen = { _, a ->
                List(a) {
                    val l = rnd(2, 15); val b = rnd(2, 15); val h = rnd(2, 15)
                    PrimarAufgabe("Quader $l × $b × $h cm. Volumen in cm³?", "${l * b * h}")
                }
            }),

        "pythagoras" to Generator("Satz des Pythagoras", "mathematik",
            stufe = "sekundarschule", minJahr = 3, gen = { _, a ->
                List(a) {
                    // Uses a fixed triple so the hypotenuse is a whole number; the third element
                    // is the answer.
                    val t = pick(TRIPEL)
                    PrimarAufgabe("Rechtwinkliges Dreieck, Katheten ${t[0]} und ${t[1]} cm. Hypotenuse in cm?",
                        "${t[2]}")
                }
            }),

        // ---- Realschule (1. Jahr = k - 16) ----
        "r_addition" to Generator("Addition", "mathematik", stufe = "realschule", minJahr = 1, gen = { _, a ->
            List(a) { val x = rnd(2, 500); val y = rnd(2, 500); PrimarAufgabe("$x + $y", "${x + y}") }
        }),

        "r_subtraktion" to Generator("Subtraktion", "mathematik", stufe = "realschule", minJahr = 1, gen = { _, a ->
            List(a) { val x = rnd(20, 900); val y = rnd(1, x); PrimarAufgabe("$x − $y", "${x - y}") }
        }),

        "r_einmaleins" to Generator("Einmaleins", "mathematik", stufe = "realschule", minJahr = 1, gen = { _, a ->
            List(a) { val x = rnd(2, 10); val y = rnd(2, 10); PrimarAufgabe("$x × $y", "${x * y}") }
        }),

        "r_einfache_gleichung" to Generator("Einfache Gleichungen", "mathematik", stufe = "realschule", minJahr = 1, gen = { _, a ->
            List(a) { val x = rnd(1, 20); val y = rnd(1, 20); PrimarAufgabe("Löse: x + $y = ${x + y};  x", "$x") }
        }),

        "r_division" to Generator("Division (ohne Rest)", "mathematik", stufe = "realschule", minJahr = 2, gen = { _, a ->
            List(a) { val y = rnd(2, 10); val z = rnd(2, 12); PrimarAufgabe("${y * z} ÷ $y", "$z") }
        }),

        "r_multiplikation" to Generator("Multiplikation", "mathematik", stufe = "realschule", minJahr = 2, gen = { _, a ->
            List(a) { val x = rnd(2, 12); val y = rnd(2, 20); PrimarAufgabe("$x × $y", "${x * y}") }
        }),

        "r_prozent_einfach" to Generator("Prozent (einfach)", "mathematik", stufe = "realschule", minJahr = 2, gen = { _, a ->
            List(a) {
                // Bases are multiples of 20 and rates are 10, 25 or 50, so p·b/100 is exact.
                val p = pick(listOf(10, 25, 50)); val b = pick(listOf(20, 40, 60, 80, 100, 200))
                PrimarAufgabe("$p% von $b", "${p * b / 100}")
            }
        }),

        "r_umfang_rechteck" to Generator("Umfang Rechteck", "mathematik", stufe = "realschule", minJahr = 2, gen = { _, a ->
            List(a) { val x = rnd(2, 20); val y = rnd(2, 20); PrimarAufgabe("Rechteck $x × $y cm. Umfang in cm?", "${(x + y) * 2}") }
        }),

        "r_flaeche_rechteck" to Generator("Fläche Rechteck", "mathematik", stufe = "realschule", minJahr = 3, gen = { _, a ->
            List(a) { val x = rnd(2, 20); val y = rnd(2, 20); PrimarAufgabe("Rechteck $x × $y cm. Fläche in cm²?", "${x * y}") }
        }),

        "r_bruchteil" to Generator("Bruchteile", "mathematik", stufe = "realschule", minJahr = 3, gen = { _, a ->
            List(a) { val d = pick(listOf(2, 4, 5, 10)); val b = rnd(2, 12) * d; PrimarAufgabe("1/$d von $b", "${b / d}") }
        }),

        // ---- Uhrzeit lernen (Fach) — Multiple Choice ----
        "uhr_ablesen" to Generator(
            "Uhr ablesen", "uhrzeit", 1, typ = "mc",
            gen = { niv, a ->
                // Niveau 1: nur volle Stunden · 2+: Viertelstunden
                val minutes = if (niv <= 1) listOf(0) else listOf(0, 30, 15, 45)
                List(a) {
                    // The drawn time is passed as clockHour/clockMinute so the shown clock matches the
                    // correct text.
                    val h = rnd(1, 12); val m = pick(minutes)
                    // Distractors are generated here instead of through mcAus so that they are
                    // random clock texts rather than entries from a fixed pool.
                    val korrekt = uhrText(h, m)
                    val set = linkedSetOf(korrekt)
                    var g = 0
                    // Distractors follow the level's minute rule, and duplicates fall into the
                    // set. At level 1 there are only 12 possible texts, so four distinct ones are
                    // usually reached well within the 60-draw guard.
                    while (set.size < 4 && g < 60) { set.add(uhrText(rnd(1, 12), if (niv <= 1) 0 else pick(minutes))); g++ }
                    val opts = set.toMutableList()
                    java.util.Collections.shuffle(opts)
                    // The index is taken after the shuffle, so it points at korrekt's new
                    // position.
                    PrimarAufgabe("Welche Uhrzeit wird angezeigt?", antworten = opts,
                        richtig = opts.indexOf(korrekt), clockHour = h, clockMinute = m)
                }
            }),


        // ---- Französisch Vokabeln (Multiple Choice) ----
        "vok_franzoesisch" to Generator("Vokabeln Französisch → Deutsch", "franzoesisch", 5,
            stufe = "alle", typ = "mc",
            gen = { n, a ->
                val deutsch = VOK_FR.map { it.second }
                List(a) {
                    val (f, d) = pick(VOK_FR)
                    // The pool holds every German translation, including d itself; mcAus's set
                    // keeps it from appearing twice. The level argument n is not used.
                    mcAus("Was heisst «$f» auf Deutsch?", d, deutsch)
                }
            }),

        // ---- Englisch Vokabeln (Multiple Choice) ----
        "vok_englisch" to Generator("Vokabeln Englisch → Deutsch", "englisch", 3,
            stufe = "alle", typ = "mc",
            gen = { n, a ->
                val deutsch = VOK_EN.map { it.second }
                List(a) {
                    val (e, d) = pick(VOK_EN)
                    // Same scheme as the French vocabulary but with English words and straight
                    // quotes in the question.
                    mcAus("Was heisst \"$e\" auf Deutsch?", d, deutsch)
                }
            }),

        // ---- Deutsch Grammatik ----
        "de_artikel" to Generator("Artikel (der/die/das)", "deutsch", 1,
            stufe = "alle", typ = "mc",
            gen = { n, a ->
                List(a) {
                    val (nomen, artikel, _) = pick(DE_NOMEN)
                    // Options keep the fixed order der, die, das and are not shuffled, so the
                    // correct index is simply the article's position in that list.
                    val opts = listOf("der", "die", "das")
                    PrimarAufgabe("Welcher Artikel passt: ___ $nomen?", antworten = opts,
                        richtig = opts.indexOf(artikel))
                }
            }),

        "de_mehrzahl" to Generator("Mehrzahl (Plural)", "deutsch", 2,
            stufe = "alle",
            gen = { n, a ->
                List(a) {
                    val (nomen, _, plural) = pick(DE_NOMEN)
                    // A free-text task: the expected answer is the plural form without its
                    // article.
                    PrimarAufgabe("Mehrzahl von „$nomen\" (ohne Artikel)", plural)
                }
            }),


        // ---- Oberstufe (Sek 1. Jahr +) — als Multiple Choice ----
        "nt_oberstufe" to Generator("Natur & Technik", "nt", stufe = "oberstufe", minJahr = 1, typ = "mc",
            gen = oberstufeGen("nt")),
        "rzg_oberstufe" to Generator("Geografie, Geschichte & Politik", "rzg", stufe = "oberstufe", minJahr = 1, typ = "mc",
            gen = oberstufeGen("rzg")),
        "wah_oberstufe" to Generator("Wirtschaft, Arbeit & Haushalt", "wah", stufe = "oberstufe", minJahr = 1, typ = "mc",
            gen = oberstufeGen("wah")),
        "medien_oberstufe" to Generator("Medien & Informatik", "medien", stufe = "oberstufe", minJahr = 1, typ = "mc",
            gen = oberstufeGen("medien")),
        "deutsch_oberstufe" to Generator("Grammatik & Sprache", "deutsch", stufe = "oberstufe", minJahr = 1, typ = "mc",
            gen = oberstufeGen("deutsch")),
        "franzoesisch_oberstufe" to Generator("Wortschatz & Grammatik", "franzoesisch", stufe = "oberstufe", minJahr = 1, typ = "mc",
            gen = oberstufeGen("franzoesisch")),
        "englisch_oberstufe" to Generator("Wortschatz & Grammatik", "englisch", stufe = "oberstufe", minJahr = 1, typ = "mc",
            gen = oberstufeGen("englisch")),
    )

    /** Jahr einer Sekundarklasse: K7→1 … K9→3 · Realschule K17→1 … K19→3 · Primar: Klasse. */
    fun jahrLabel(k: Int): Int = when {
        // Must be tested before the check for 7, otherwise Realschule codes would map to years
        // 11–13. Example: 18 gives 2, 8 gives 2, and 4 stays 4.
        k >= 17 -> k - 16
        k >= 7 -> k - 6
        else -> k
    }

    /** Aufgaben-Gen für ein Oberstufen-Fach: MC mit gemischten Optionen. */
    private fun oberstufeGen(fachKey: String): (Int, Int) -> List<PrimarAufgabe> = { _, a ->
        val pool = OberstufePools.POOLS[fachKey].orEmpty().shuffled().take(a)
        pool.map { (frage, optionen, richtig) ->
            val korrekt = optionen[richtig]
            // The correct text is captured before the options are shuffled. Because the pool is
            // shuffled and cut to a items, a call returns at most a questions, and an unknown
            // subject key returns an empty list.
            val gemischt = optionen.shuffled()
            // indexOf locates the correct text in the shuffled list; if two options had the same
            // text, the first of them would be marked correct.
            PrimarAufgabe(frage, antworten = gemischt, richtig = gemischt.indexOf(korrekt))
        }
    }

    /** Generatoren eines Fachs für eine bestimmte Klasse/Jahr (nach Stufe + minKlasse/minJahr). */
    fun generatorenFuerFachKlasse(fach: String, k: Int): List<GenInfo> {
        // The level decides both which stufe values match and whether minKlasse or minJahr
        // applies.
        val stufe = niveauForKlasse(k)
        val jahr = jahrLabel(k)
        // Filtering a LinkedHashMap keeps insertion order, so results appear in the order
        // GENERATOREN declares them.
        return GENERATOREN.filter { (_, gen) ->
            if (gen.fach != fach) return@filter false
            // "oberstufe" matches both secondary and Realschule, "alle" matches every level, and
            // any other value needs an exact match, so primary generators with the default stufe
            // never show for codes 7 and up.
            val stufeOk = when (gen.stufe) {
                "oberstufe" -> stufe == "sekundarschule" || stufe == "realschule"
                "alle" -> true
                else -> gen.stufe == stufe
            }
            if (!stufeOk) return@filter false
            // Example: vok_franzoesisch (stufe "alle", minKlasse 5, minJahr 1) is excluded at k=4
            // and included at k=5 and k=7. prozentsatz (minJahr 2) is excluded at k=7 and included
            // at k=8.
            if (stufe == "grundschule") k >= gen.minKlasse else jahr >= gen.minJahr
        }.map { (key, gen) -> GenInfo(key, gen.name) }
    }

    /**
     * Returns null for an unknown key, with no fallback.
     */
    fun getGenerator(key: String): Generator? = GENERATOREN[key]
}
