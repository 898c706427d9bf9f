package com.example.lernappk.data.user

/**
 * Level aus XP: Level 1 beginnt bei 0 XP, jedes Level braucht 20 XP mehr als das vorige
 * (1 → 2: 100 XP, 2 → 3: 120 XP, …).
 */
object LevelSystem {
    /** XP, die von [level] zum nächsten Level fehlen. */
    private fun xpForLevelUp(level: Int): Int = 100 + 20 * (level - 1)

    /** Gesamt-XP, ab denen [level] erreicht ist. */
    fun totalXpForLevel(level: Int): Int = 100 * (level - 1) + 10 * (level - 1) * (level - 2)

    fun levelForXp(xp: Int): Int {
        var level = 1
        while (xp >= totalXpForLevel(level + 1)) level++
        return level
    }

    fun xpIntoCurrentLevel(xp: Int): Int = xp - totalXpForLevel(levelForXp(xp))

    fun xpNeededForCurrentLevel(xp: Int): Int = xpForLevelUp(levelForXp(xp))

    fun progressInCurrentLevel(xp: Int): Float =
        xpIntoCurrentLevel(xp).toFloat() / xpNeededForCurrentLevel(xp)
}
