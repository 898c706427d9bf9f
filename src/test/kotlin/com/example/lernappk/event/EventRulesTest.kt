/*
 * Checks that an event's phase depends only on its start and end times and a clock value, and that
 * bonuses apply only while the event is live. TestEvent writes the appConfig/event document into
 * TestBackend's database relative to the current time. It then calls EventManager.start() and
 * idles, so the listener has delivered the document before anything is asserted. The @After hook
 * deletes the document again, so the next test starts without an event.
 */
package com.example.lernappk.event

import com.example.lernappk.TestBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Puts appConfig/event in place and lets EventManager's own listener read it. */
internal object TestEvent {
    /**
     * Milliseconds per hour. set() takes fractional hour offsets from now, so 1.0 to 3.0 means the
     * event starts in one hour and ends in three.
     */
    private const val HOUR = 3_600_000L

    fun set(fromNowH: Double, toNowH: Double, fields: Map<String, Any> = emptyMap()) {
        val now = System.currentTimeMillis()
        TestBackend.db.collection("appConfig").document("event").set(
            mapOf("title" to "Testtag", "startsAt" to now + (fromNowH * HOUR).toLong(), "endsAt" to now + (toNowH * HOUR).toLong()) + fields)
        EventManager.start()
        TestBackend.idle()
    }

    fun clear() {
        TestBackend.db.collection("appConfig").document("event").delete()
        TestBackend.idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class EventRulesTest {

    @After
    fun noEvent() = TestEvent.clear()

    @Test
    fun phaseIsSoonWithinSixHoursThenLiveThenOver() {
        val ev = AppEvent(startsAt = 10 * 3_600_000L, endsAt = 12 * 3_600_000L)
        // For an event from hour 10 to hour 12, hour 3 is seven hours before the start, so the
        // phase is none. Hour 5 is five hours before, so it is soon. Hour 10 is live. Hour 12, the
        // end itself, is already none again.
        assertEquals("none", EventManager.phase(ev, 3 * 3_600_000L))
        assertEquals("soon", EventManager.phase(ev, 5 * 3_600_000L))
        assertEquals("live", EventManager.phase(ev, 10 * 3_600_000L))
        assertEquals("none", EventManager.phase(ev, 12 * 3_600_000L))
        assertEquals("none", EventManager.phase(null))
    }

    @Test
    fun multipliersAndDiscountOnlyWhileLive() {
        TestBackend.reset()
        val boni = mapOf("xpMult" to 2.0, "duelMult" to 3.0, "questMult" to 1.5, "shopDiscount" to 0.25)
        TestEvent.set(1.0, 3.0, boni)
        assertEquals("soon", EventManager.phase(EventManager.current))
        assertEquals(1.0, EventManager.xpMult(), 0.0)
        assertEquals(99, EventManager.effectivePrice(99))

        TestEvent.set(-1.0, 1.0, boni)
        assertEquals(2.0, EventManager.xpMult(), 0.0)
        assertEquals(3.0, EventManager.duelMult(), 0.0)
        assertEquals(1.5, EventManager.questMult(), 0.0)
        // 25 % off, rounded up: 99 → 75; a discount never reaches 0.
        assertEquals(75, EventManager.effectivePrice(99))
        assertEquals(1, EventManager.effectivePrice(1))

        TestEvent.set(-3.0, -1.0, boni)
        assertEquals(1.0, EventManager.duelMult(), 0.0)
        assertEquals(99, EventManager.effectivePrice(99))
    }
}
