package com.example.lernappk.ui.components

/**
 * Session-scoped memory of which tutorials the user has already seen, so a tutorial stays
 * dismissed for the whole app session instead of re-opening on every tab change.
 */
internal object TutorialSeenCache {
    /**
     * Plain set, not state: adding ids triggers no recomposition, lost when process ends.
     */
    val seen = mutableSetOf<String>()
}
