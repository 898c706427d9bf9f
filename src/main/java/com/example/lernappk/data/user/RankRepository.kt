package com.example.lernappk.data.user

import android.os.Handler
import android.os.Looper
import com.google.firebase.firestore.ListenerRegistration

/** Die Ränge für Bildschirme, die sie wie Daten beziehen. */
object RankRepository {
    /** Liefert alle Ränge (einmal, auf dem Haupt-Thread); die Ränge ändern sich zur Laufzeit nicht. */
    fun listenAll(onChange: (List<Rank>) -> Unit): ListenerRegistration {
        var active = true
        Handler(Looper.getMainLooper()).post { if (active) onChange(RankSystem.ranks) }
        return ListenerRegistration { active = false }
    }

    fun resolveForXp(xp: Int): Rank = RankSystem.rankForLevel(LevelSystem.levelForXp(xp))
}
