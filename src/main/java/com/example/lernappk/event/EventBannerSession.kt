package com.example.lernappk.event

/**
 * Session-Merker: Schlüssel der Event-Banner, die in dieser Sitzung
 * bereits gezeigt wurden.
 */
internal object EventBannerSession {
    /**
     * Kept in memory only, never cleared here, so each key stays seen until the process ends.
     */
    val seen = mutableSetOf<String>()
}
