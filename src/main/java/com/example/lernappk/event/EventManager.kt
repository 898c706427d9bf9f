/*
 * Keeps one global event in memory and turns it into reward and price effects. start() registers a
 * Firestore snapshot listener on appConfig/event, and each snapshot replaces current with a parsed
 * AppEvent or null. phase() classifies an event against the clock, and every multiplier, discount
 * and lucky check calls it on current, returning neutral values unless the phase is "live". Until
 * start() has run and a first snapshot has arrived, current is null and all getters return their
 * neutral values.
 */
package com.example.lernappk.event

import com.google.firebase.firestore.FirebaseFirestore
import kotlin.math.ceil

/** Live-State + Belohnungs-/Rabatt-Multiplikatoren des Events. */
object EventManager {

    /** @Volatile: vom Listener gesetzt, aus anderen Threads gelesen. */
    @Volatile
    var current: AppEvent? = null
        private set
    /**
     * Guards start(); it is set before the listener is registered, so later calls return early
     * instead of adding more listeners.
     */
    private var started = false

    /** Echtzeit-Listener auf appConfig/event (Start-/Endzeit aus startsAt/endsAt). */
    fun start() {
        if (started) return
        started = true
        FirebaseFirestore.getInstance()
            .collection("appConfig").document("event")
            .addSnapshotListener { s, _ ->
                val ev = if (s == null || !s.exists()) null else {
                    // A missing document, or startsAt missing or not positive, yields null, which
                    // phase() treats as "none".
                    val st = s.getLong("startsAt") ?: 0L
                    if (st <= 0) null else AppEvent(
                        type = s.getString("type") ?: "",
                        title = s.getString("title") ?: "Event",
                        desc = s.getString("desc") ?: "",
                        xpMult = s.getDouble("xpMult") ?: 1.0,
                        shopDiscount = s.getDouble("shopDiscount") ?: 0.0,
                        questMult = s.getDouble("questMult") ?: 1.0,
                        duelMult = s.getDouble("duelMult") ?: 1.0,
                        lucky = s.getBoolean("lucky") ?: false,
                        startsAt = s.getLong("startsAt") ?: 0L,
                        endsAt = s.getLong("endsAt") ?: 0L
                    )
                }
                // Overwrites on every snapshot, so deleting or disabling the document clears the
                // event.
                current = ev
            }
    }

    fun phase(ev: AppEvent?, now: Long = System.currentTimeMillis()): String =
        when {
            // An event without an end time never goes live or soon, even if startsAt is set.
            ev == null || ev.startsAt == 0L || ev.endsAt == 0L -> "none"
            // The end is exclusive: at now == endsAt the event already counts as over.
            now in ev.startsAt until ev.endsAt -> "live"
            // The soon window is the SOON_LEAD_MS lead (6 h) before the start.
            now in (ev.startsAt - SOON_LEAD_MS) until ev.startsAt -> "soon"
            else -> "none"
        }

    // Multiplikatoren/Rabatt wirken nur während des Event-Zeitraums (Phase "live").
    fun xpMult(): Double = if (phase(current) == "live") maxOf(1.0, current?.xpMult ?: 1.0) else 1.0

    /**
     * Clamped to 0..0.9, so a stored 1.5 gives a 90 % discount and a negative value gives none.
     */
    fun shopDiscount(): Double = if (phase(current) == "live") (current?.shopDiscount ?: 0.0).coerceIn(0.0, 0.9) else 0.0

    /** Aufgaben-Multiplikator (Quest-Event) / Duell-Multiplikator — nur live, mindestens 1. */
    fun questMult(): Double = if (phase(current) == "live") maxOf(1.0, current?.questMult ?: 1.0) else 1.0
    fun duelMult(): Double = if (phase(current) == "live") maxOf(1.0, current?.duelMult ?: 1.0) else 1.0

    /** Glückstag aktiv? */
    fun isLucky(): Boolean = phase(current) == "live" && current?.lucky == true

    fun effectivePrice(price: Int): Int {
        val discount = shopDiscount()
        // Rounds up and never goes below 1: price 99 at discount 0.25 gives ceil(74.25) = 75;
        // price 1 at 0.9 gives 1.
        return if (discount > 0.0) maxOf(1, ceil(price * (1.0 - discount)).toInt())
        else price
    }

    fun fmtLeft(ms: Long): String {
        if (ms <= 0) return "0 min"
        // Rounds up to whole minutes: 61_000 ms gives 2 min, and 3_600_000 ms gives "1 h 0 min".
        val m = ((ms + 59_999) / 60_000).toInt()
        val h = m / 60
        val mm = m % 60
        return if (h > 0) "$h h $mm min" else "$mm min"
    }

    /** Vorankündigung: 6 h vor Beginn. */
    const val SOON_LEAD_MS = 6 * 60 * 60 * 1000L
}
