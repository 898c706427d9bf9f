/*
 * Builds the shop's item catalog from a hand-written base list plus six generated second-wave
 * lists (art, aura, frames, banners, trophies, titles). The generated lists derive rarity from
 * rarCycle, prices from index formulas and colors from hslHex, and every wave item gets since =
 * WAVE2_TS. All lists are concatenated into ITEMS, which cuts each price by 10 percent and rounds,
 * with a floor of 1, so 300 becomes 270 and the retired price 0 becomes 1. byId, isNew and isLive
 * then read ITEMS or compare since against the clock. Object properties initialize in declaration
 * order, so each list must stay below the names, palettes and maps it reads.
 */
package com.example.lernappk.shop

/**
 * A singleton, so the whole catalog is built once, on first access, and shared by all callers.
 */
object ShopCatalog {

    /**
     * The trailing slash lets artUrl append bare file names such as "02-dragon.png".
     */
    const val ART_BASE = "https://lernapp.example/app/shop-art/"

    /** Erscheinungszeitpunkt der zweiten Welle (Epoch-Millisekunden). */
    const val WAVE2_TS = 1781722800000L

    /**
     * The first field of each entry is the key that ShopItem category strings such as "kunst" or
     * "aura" must match.
     */
    val CATS = listOf(
        ShopCat("kunst", "Sammler-Kunst", "", "KI-generiert · einzigartig"),
        ShopCat("aura", "Aura-Verläufe", "", "Einsteiger · günstig"),
        ShopCat("rahmen", "Avatar-Rahmen", "", ""),
        ShopCat("banner", "Banner", "", "Wappen-Stil"),
        ShopCat("pokal", "Pokale", "", ""),
        ShopCat("titel", "Titel", "", ""),
    )

    /**
     * Rarity keys from lowest to highest. The same keys are used by RARITY, KP and rarCycle.
     */
    val RARITY_ORDER = listOf("selten", "episch", "legendaer", "mythisch")
    /**
     * Maps each rarity key to a pair of display label and hex color.
     */
    val RARITY = mapOf(
        "selten" to ("Selten" to "#3b82f6"),
        "episch" to ("Episch" to "#a855f7"),
        "legendaer" to ("Legendär" to "#f3c969"),
        "mythisch" to ("Mythisch" to "#ff4d8d"),
    )

    /** Grundkatalog */
    private val BASE: List<ShopItem> = listOf(
        ShopItem("art-dragon", "kunst", "Neon-Drache", "mythisch", 11000, img = "02-dragon.png"),
        ShopItem("art-phoenix", "kunst", "Regenbogen-Phönix", "mythisch", 10000, img = "06-phoenix.png", minLevel = 30),
        ShopItem("art-ninja", "kunst", "Cyber-Ninja", "mythisch", 9000, img = "10-ninja.png"),
        ShopItem("art-fox", "kunst", "Phantom-Fuchs", "legendaer", 7000, img = "01-fox.png"),
        ShopItem("art-wolf", "kunst", "Mondschatten-Wolf", "legendaer", 7000, img = "07-wolf.png"),
        ShopItem("art-skull", "kunst", "Flammen-Schädel", "legendaer", 6500, img = "04-skull.png"),
        ShopItem("art-crystal", "kunst", "Kristall-Wesen", "legendaer", 6000, img = "09-crystal.png"),
        ShopItem("art-astrocat", "kunst", "Astro-Cat", "episch", 4500, img = "03-astrocat.png"),
        ShopItem("art-robot", "kunst", "Chrom-Bot", "episch", 4000, img = "05-robot.png"),
        ShopItem("art-alien", "kunst", "Slime-Alien", "episch", 3500, img = "08-alien.png"),
        ShopItem("aura-ocean", "aura", "Ozean-Aura", "selten", 300, colors = listOf("#00c6ff", "#0072ff", "#7a00ff")),
        ShopItem("aura-prisma", "aura", "Prisma-Aura", "selten", 300, colors = listOf("#ff6b6b", "#ffd166", "#06d6a0", "#118ab2")),
        ShopItem("aura-violet", "aura", "Violett-Aura", "selten", 300, colors = listOf("#7b2ff7", "#0a0f1c")),
        ShopItem("aura-glow", "aura", "Glut-Aura", "selten", 300, colors = listOf("#ff8e3c", "#7a1f6b", "#1a0b2e")),
        ShopItem("frame-neon", "rahmen", "Neon-Ring", "legendaer", 1500, color = "#16d6b8"),
        ShopItem("frame-gold", "rahmen", "Gold-Rahmen", "legendaer", 1800, color = "#f3c969"),
        ShopItem("frame-fire", "rahmen", "Feuer-Rahmen", "episch", 1200, color = "#ff7a45"),
        ShopItem("frame-diamond", "rahmen", "Diamant-Rahmen", "mythisch", 4000, color = "#7fe6ff", minLevel = 50),
        ShopItem("banner-volt", "banner", "Wellen-Wappen", "episch", 1500, img = "banner-volt.png", color = "#0c9488", emblem = ""),
        ShopItem("banner-owl", "banner", "Eulen-Banner", "episch", 1500, img = "banner-owl.png", color = "#6d28d9", emblem = ""),
        ShopItem("banner-fire", "banner", "Flammen-Flagge", "legendaer", 2000, img = "banner-fire.png", color = "#b91c1c", emblem = ""),
        ShopItem("banner-star", "banner", "Stern-Standarte", "legendaer", 2000, img = "banner-star.png", color = "#1d4ed8", emblem = "\u2605"),
        ShopItem("pokal-champ", "pokal", "Quiz-Champion", "episch", 2500, icon = ""),
        ShopItem("pokal-gold", "pokal", "Gold-Medaille", "legendaer", 3000, icon = ""),
        ShopItem("pokal-star", "pokal", "ük-Stern", "episch", 1800, icon = "\u2605"),
        ShopItem("titel-stromer", "titel", "Frischling", "selten", 600, color = "#16d6b8"),
        ShopItem("titel-uekprofi", "titel", "Klassenprimus", "episch", 1500, color = "#f3c969"),
        ShopItem("titel-legende", "titel", "Lern-Legende", "legendaer", 3500, color = "#ff4d8d", minLevel = 40),
        ShopItem(
            "titel-trafo-titan", "titel", "Trafo-Titan", "mythisch", 0,
            color = "#8b5cf6", retired = true,
        ),
    )

    /* ───────── Generierte Wellen ───────── */

    private val KP = mapOf("selten" to 1500, "episch" to 3500, "legendaer" to 6000, "mythisch" to 9000)

    // 0=episch 1=legendär 2=selten 3=mythisch 4=episch 5=legendär
    private fun rarCycle(i: Int): String =
        listOf("episch", "legendaer", "selten", "mythisch", "episch", "legendaer")[i % 6]

    /** Kunst-Welle 2: fortlaufendes Nummernschema. */
    private val KUNST_W2: List<ShopItem> = listOf(
        "Neon-Tiger", "Roboter-Panda", "Galaxien-Wal", "Flammen-Hengst", "Kristall-Hirsch",
        "Samurai-Katze", "Sturm-Adler", "Mystik-Krake", "Lava-Golem", "Eis-Phönix",
        "Steampunk-Eule", "Regenbogen-Chamäleon", "Schatten-Wolf", "Magma-Schildkröte", "Kosmos-Qualle",
        "Tinten-Koi", "Urwald-Gorilla", "Frost-Fuchs", "Mecha-Hai", "Zucker-Einhorn",
        "Gift-Skorpion", "Stern-Löwe", "Smaragd-Schlange", "Feuer-Dino", "Pilz-Geist",
        "Diamant-Fledermaus", "Wüsten-Falke", "Gletscher-Bär", "Nacht-Spinne", "Himmels-Falter",
    ).mapIndexed { i, name ->
        val num = (i + 1).toString().padStart(2, '0')
        // rarCycle only returns keys present in KP, so the !! below cannot throw. For i = 3,
        // rarCycle gives "mythisch", KP gives 9000, and the discount in ITEMS makes it 8100.
        val rar = rarCycle(i)
        // The id and image file share the zero-padded number, so index 0 becomes "art-w2-01" and
        // "kunst-w2-01.png".
        ShopItem(
            "art-w2-$num", "kunst", name, rar, KP[rar]!!,
            img = "kunst-w2-$num.png", since = WAVE2_TS,
        )
    }

    /**
     * Six colors, picked by i % 6, so the palette repeats every six banners.
     */
    private val BANNER_PAL = listOf("#0c4a6e", "#7f1d1d", "#064e3b", "#1e3a8a", "#4a044e", "#78350f")
    /**
     * The rarity is shifted by two against the other waves. For i = 5, rarCycle(7) gives
     * "legendaer", the price is 1500 + 1 * 500 = 2000 before the discount, and the color is
     * BANNER_PAL[5].
     */
    private val BANNER_W2: List<ShopItem> = listOf(
        "Löwen-Wappen", "Klingen-Wappen", "Drachen-Wappen", "Anker-Wappen", "Gipfel-Wappen",
        "Sturm-Wappen", "Wolfsmond-Wappen", "Phönix-Wappen", "Kristall-Wappen", "Totenkopf-Wappen",
        "Lebensbaum-Wappen", "Kompass-Wappen", "Flammenherz-Wappen", "Kobra-Wappen", "Falken-Wappen",
        "Hammer-Wappen", "Rosen-Wappen", "Sternen-Wappen", "Stier-Wappen", "Schneeflocken-Wappen",
        "Koi-Wappen", "Mond-Wappen", "Helm-Wappen", "Dreizack-Wappen", "Feder-Wappen",
        "Labyrinth-Wappen", "Greifen-Wappen", "Diamant-Wappen", "Schlangen-Wappen", "Sonnen-Wappen",
    ).mapIndexed { i, name ->
        val num = (i + 1).toString().padStart(2, '0')
        ShopItem(
            "banner-w2-$num", "banner", name, rarCycle(i + 2), 1500 + (i % 4) * 500,
            img = "banner-w2-$num.png", color = BANNER_PAL[i % 6], since = WAVE2_TS,
        )
    }

    /**
     * Converts hue in degrees and saturation and lightness in 0..1 to a "#rrggbb" string. f(0),
     * f(8) and f(4) give the red, green and blue channels.
     */
    private fun hslHex(h: Int, s: Double, l: Double): String {
        fun f(n: Int): String {
            // For a non-negative hue, k lies in [0, 12) and picks where this channel sits on the
            // hue wheel.
            val k = (n + h / 30.0) % 12
            val a = s * minOf(l, 1 - l)
            // The nested min/max clamps the ramp to [-1, 1]. For h = 0, s = 1, l = 0.5: a = 0.5,
            // red uses k = 0 and clamps to -1, so c = 1. Green and blue clamp to 1, so c = 0, and
            // the result is "#ff0000".
            val c = l - a * maxOf(-1.0, minOf(k - 3, minOf(9 - k, 1.0)))
            // c times 255 is rounded and padded to two lowercase hex digits, so a channel value of
            // 10 becomes "0a".
            return Math.round(c * 255).toInt().toString(16).padStart(2, '0')
        }
        return "#" + f(0) + f(8) + f(4)
    }

    /**
     * AURA_W2 indexes this list with n from 0 to 29, so it needs at least 30 names.
     */
    private val AURA_NAMES = listOf(
        "Aurora", "Nebelschleier", "Mondlicht", "Dämmerung", "Polarlicht", "Sternenstaub",
        "Morgenrot", "Tiefsee", "Smaragdnebel", "Rosenquarz", "Saphirglanz", "Goldstaub",
        "Kristallhauch", "Schattenflor", "Regenbogenflor", "Eisblau", "Lavaschein", "Waldgrün",
        "Purpurnebel", "Himmelsglanz", "Korallenglühen", "Amethyst", "Bernsteinglanz", "Mitternacht",
        "Frostschimmer", "Sonnenaufgang", "Vulkanglut", "Meeresleuchten", "Galaxie", "Opalschimmer",
    )
    /** Aura-Welle 2: mathematisch generierte 3-Stopp-Verläufe. */
    private val AURA_W2: List<ShopItem> = (0 until 30).map { n ->
        val h = (n * 41) % 360
        // Hues step by 41 degrees. The three stops move 35 degrees apart and get darker, so n = 1
        // gives hues 41, 76 and 111. Every fifth aura (n = 0, 5, …, 25) is "episch", and prices
        // cycle 300, 350, 400, 450 before the discount.
        ShopItem(
            "aura-w2-${(n + 1).toString().padStart(2, '0')}", "aura", "${AURA_NAMES[n]}-Aura",
            if (n % 5 == 0) "episch" else "selten", 300 + (n % 4) * 50,
            colors = listOf(hslHex(h, 0.9, 0.55), hslHex((h + 35) % 360, 0.85, 0.42), hslHex((h + 70) % 360, 0.8, 0.22)),
            since = WAVE2_TS,
        )
    }

    /**
     * RAHMEN_W2 reads this list by index 0 to 29, so the count must not drop below 30.
     */
    private val RAHMEN_NAMES = listOf(
        "Goldrand", "Silberkranz", "Eichenrahmen", "Marmorrand", "Rosengold", "Obsidianring",
        "Kupferkranz", "Bronzerahmen", "Kristallrand", "Diamantkranz", "Smaragdring", "Rubinrahmen",
        "Saphirkranz", "Perlmuttrand", "Granitrahmen", "Ahornrahmen", "Stahlkranz", "Messingrand",
        "Onyxring", "Bernsteinrahmen", "Platinkranz", "Elfenbeinrand", "Jadering", "Korallenrahmen",
        "Quarzkranz", "Schieferrahmen", "Zedernrahmen", "Titanring", "Achatrand", "Mondsteinkranz",
    )
    /**
     * Hue steps of 53 degrees spread the frame colors around the wheel. For n = 7, the hue is 371
     * % 360 = 11, the rarity is "legendaer" and the price is 800 + 2 * 300 = 1400.
     */
    private val RAHMEN_W2: List<ShopItem> = (0 until 30).map { n ->
        ShopItem(
            "frame-w2-${(n + 1).toString().padStart(2, '0')}", "rahmen", RAHMEN_NAMES[n],
            rarCycle(n), 800 + (n % 5) * 300,
            color = hslHex((n * 53) % 360, 0.8, 0.55), since = WAVE2_TS,
        )
    }

    /**
     * Read by the position in POKAL_W2's icon list, so both lists need the same length of 30.
     */
    private val POKAL_NAMES = listOf(
        "Siegerpokal", "Goldkelch", "Champions-Trophäe", "Ehrenpreis", "Triumphpokal",
        "Ruhmeskelch", "Meisterschale", "Krone des Wissens", "Lorbeerpokal", "Sternenpokal",
        "Drachenkelch", "Löwenpokal", "Adlertrophäe", "Phönixkelch", "Titanpokal",
        "Kristallpokal", "Smaragdkelch", "Rubinpokal", "Saphirschale", "Diamantpokal",
        "Wanderpokal", "Eisenkrone", "Bronzekelch", "Silberschale", "Goldtrophäe",
        "Siegeskranz", "Heldenpokal", "Ehrenkelch", "Glanzpokal", "Königspokal",
    )
    /**
     * The icon list drives the wave, giving one trophy per entry. Prices cycle through 1500, 1900,
     * 2300, 2700 and 3100 before the discount.
     */
    private val POKAL_W2: List<ShopItem> = listOf(
        "", "", "", "", "", "", "", "", "", "",
        "\u2605", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
    ).mapIndexed { i, icon ->
        ShopItem(
            "pokal-w2-${(i + 1).toString().padStart(2, '0')}", "pokal", POKAL_NAMES[i],
            rarCycle(i), 1500 + (i % 5) * 400, icon = icon, since = WAVE2_TS,
        )
    }

    /**
     * Titles get a hue step of 61 degrees and prices cycling from 500 to 2100 in steps of 400,
     * both before the 10 percent discount.
     */
    private val TITEL_W2: List<ShopItem> = listOf(
        "Wissensdurst", "Lernprofi", "Quizmeister", "Köpfchen", "Denkmaschine",
        "Fleiss-Champion", "Aufsteiger", "Überflieger", "Fokus-Fuchs", "Merk-Meister",
        "Schlaukopf", "Bücherwurm", "Tüftler", "Pauker-Profi", "Streber-Star",
        "Wissens-König", "Punkte-Jäger", "Lern-Ass", "Kopfnuss-Knacker", "Vorbild",
        "Wissens-Wächter", "Quiz-König", "Streak-Held", "Lern-Löwe", "Frage-Fuchs",
        "Antwort-Ass", "Lern-Champion", "Klugkopf", "Wissens-Titan", "Gedächtnis-Gigant",
    ).mapIndexed { i, name ->
        ShopItem(
            "titel-w2-${(i + 1).toString().padStart(2, '0')}", "titel", name, rarCycle(i),
            500 + (i % 5) * 400, color = hslHex((i * 61) % 360, 0.7, 0.6), since = WAVE2_TS,
        )
    }

    /** Gesamter Katalog. 10% Rabatt auf alles. */
    val ITEMS: List<ShopItem> = (BASE + KUNST_W2 + AURA_W2 + RAHMEN_W2 + BANNER_W2 + POKAL_W2 + TITEL_W2)
        .map { it.copy(price = maxOf(1, Math.round(it.price * 0.9).toInt())) }

    /**
     * Joins the base URL and file name with no check, so img must be a bare file name.
     */
    fun artUrl(img: String) = ART_BASE + img

    /**
     * Scans ITEMS linearly and returns the first match, or null for an unknown id.
     */
    fun byId(id: String): ShopItem? = ITEMS.firstOrNull { it.id == id }

    /** Pokal-Symbolbild als PNG-Dateiname. */
    fun pokalImg(item: ShopItem?): String =
        (item?.id ?: "pokal-w2-01") + ".png"

    /**
     * Returns true only for a non-zero since and during the first seven days, 7 * 86_400_000 ms,
     * after it. now = since + 3 days gives true, and exactly since + 7 days gives false.
     */
    fun isNew(item: ShopItem, now: Long = System.currentTimeMillis()): Boolean =
        item.since != 0L && now >= item.since && (now - item.since) < 7 * 86_400_000L

    /**
     * A since of 0 counts as always live. Otherwise the result is false until now reaches since,
     * so wave items stay false before WAVE2_TS.
     */
    fun isLive(item: ShopItem, now: Long = System.currentTimeMillis()): Boolean =
        item.since == 0L || now >= item.since
}
