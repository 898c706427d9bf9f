package com.example.lernappk.data.user

/**
 * Die Ränge nach Level. Ab Level 100 (Legende) gibt es alle 10 Level eine Prestige-Stufe.
 */
object RankSystem {
    val ranks: List<Rank> = listOf(
        Rank("Neuling", 0xFF9C6B3CL, "school", 1, 1, 4),
        Rank("Lehrling", 0xFFB7794AL, "menu_book", 2, 5, 9),
        Rank("Stromer", 0xFFC98B4FL, "bolt", 3, 10, 14),
        Rank("Techniker", 0xFF8E9AAFL, "build", 4, 15, 24),
        Rank("Spezialist", 0xFF7C8BA6L, "engineering", 5, 25, 34),
        Rank("Experte", 0xFF5B6F94L, "psychology", 6, 35, 49),
        Rank("Meister", 0xFFE0A93BL, "workspace_premium", 7, 50, 64),
        Rank("Grossmeister", 0xFFD9892BL, "military_tech", 8, 65, 79),
        Rank("Champion", 0xFFE8613AL, "emoji_events", 9, 80, 99),
        Rank("Legende", 0xFF22B8C7L, "auto_awesome", 10, 100, Int.MAX_VALUE),
    )

    fun rankForLevel(level: Int): Rank = ranks.lastOrNull { level >= it.minLevel } ?: ranks.first()

    /** Der Rang nach dem aktuellen; null auf dem höchsten Rang. */
    fun nextRank(level: Int): Rank? = ranks.getOrNull(ranks.indexOf(rankForLevel(level)) + 1)

    /** 0 unter Level 100; Level 100 → 1, 110 → 2, 120 → 3, … */
    fun prestigeForLevel(level: Int): Int = if (level < 100) 0 else (level - 100) / 10 + 1
}
