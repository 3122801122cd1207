/*
 * Unit tests for the rule logic: the order in which Config.statusFor applies breaks, sessions,
 * schedules, limits, opens and the group limit; allowlist sessions; the minutes remaining; Sched
 * windows that cross midnight; and how UsageTracker turns usage events into the foreground app and
 * today's minutes. at() builds local times in March 2026, so the day number sets the weekday:
 * Monday the 2nd and Tuesday the 3rd. Status checks compare summary lists so that one assert
 * covers every field.
 */
package com.prirono.scrollock

import android.app.usage.UsageEvents.Event
import java.util.Calendar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /** March 2026, local time: the 2nd is a Monday. */
    private fun at(day: Int, hour: Int, minute: Int = 0) =
        Calendar.getInstance().apply { clear(); set(2026, Calendar.MARCH, day, hour, minute) }.timeInMillis

    private fun cal(ms: Long) = Calendar.getInstance().apply { timeInMillis = ms }

    private fun Status.summary() = listOf(blocked, reason, label, untilMs, strict)

    @Test
    fun statusForChecksBreakSessionScheduleLimitOpensAndGroupInThatOrder() {
        val c = Config(JSONObject("""{"selectedApps":[{"package":"v"},{"package":"c"}],
            "schedules":[{"name":"Evening","days":[1],"startMin":1200,"endMin":1320,"packages":["v"],"strict":true}],
            "limits":[{"package":"v","dailyMinutes":30,"maxOpens":3}],"groupLimitMinutes":60,
            "session":{"startMs":${at(2, 20)},"plannedMinutes":30,"packages":["v"],"intention":"Write"}}"""))
        val all = mapOf("v" to 30, "c" to 30)
        // A break running until 20:15 lets v through even though the session and its three opens
        // would block it.
        assertFalse(c.statusFor("v", at(2, 20, 10), all, breakUntilMs = at(2, 20, 15), opens = mapOf("v" to 3)).blocked)
        // The session began at 20:00 for 30 minutes, so at 20:10 it blocks until 20:30, labelled
        // with its intention and not strict.
        assertEquals(listOf(true, "session", "Write", at(2, 20, 30), false), c.statusFor("v", at(2, 20, 10), all, 0L).summary())
        // At 21:00 the session has ended, and the Monday 20:00–22:00 schedule blocks until 22:00,
        // strict as the schedule says.
        assertEquals(listOf(true, "schedule", "Evening", at(2, 22), true), c.statusFor("v", at(2, 21), all, 0L).summary())
        // On Tuesday no schedule applies; v has used 30 of its 30 daily minutes, so it is blocked
        // until midnight, the start of the 4th.
        assertEquals(listOf(true, "limit", "", at(4, 0), false), c.statusFor("v", at(3, 10), all, 0L).summary())
        // At 29 minutes v is under its limit, but 3 opens reach maxOpens.
        assertEquals("opens", c.statusFor("v", at(3, 10), mapOf("v" to 29), 0L, mapOf("v" to 3)).reason)
        // c has no limit of its own, but 29 + 31 = 60 reaches the 60-minute group limit.
        assertEquals("group", c.statusFor("c", at(3, 10), mapOf("v" to 29, "c" to 31), 0L).reason)
        // x is not a selected app, so its 100 minutes do not count and c's 31 stays under 60.
        assertFalse(c.statusFor("c", at(3, 10), mapOf("c" to 31, "x" to 100), 0L).blocked)
        assertFalse(c.statusFor("x", at(2, 21), all, 0L).blocked)
    }

    @Test
    fun anAllowlistSessionBlocksEverythingButItsAllowedAppsUntilItEnds() {
        val c = Config(JSONObject("""{"session":{"startMs":${at(2, 9)},"plannedMinutes":60,"allowlist":true,
            "allowed":["a"],"strict":true}}"""))
        assertTrue(c.hasAnyRule(at(2, 9, 30)))
        // An app outside the allowlist gets the default label and stays blocked until 10:00, that
        // is 9:00 plus 60 minutes.
        assertEquals(listOf(true, "session", "Focus session", at(2, 10), true), c.statusFor("x", at(2, 9, 30), emptyMap(), 0L).summary())
        assertFalse(c.statusFor("a", at(2, 9, 30), emptyMap(), 0L).blocked)
        assertFalse(c.statusFor("x", at(2, 10), emptyMap(), 0L).blocked)
        // Once the session ends at 10:00, no rule is left.
        assertFalse(c.hasAnyRule(at(2, 10)))
    }

    @Test
    fun remainingIsTheSmallerOfTheAppAndGroupLimitsCountingSelectedAppsOnly() {
        val c = Config(JSONObject("""{"selectedApps":[{"package":"v"},{"package":"c"}],
            "limits":[{"package":"v","dailyMinutes":30}],"groupLimitMinutes":60}"""))
        // v's own limit leaves 30 − 25 = 5; x is not selected, so the group leaves 60 − 25 = 35,
        // and the smaller value, 5, wins.
        assertEquals(5, c.remaining("v", mapOf("v" to 25, "x" to 100)))
        // Counting c, the group leaves 60 − 58 = 2, which is below v's 5.
        assertEquals(2, c.remaining("v", mapOf("v" to 25, "c" to 33)))
        // 70 minutes against a group limit of 60 is clamped to 0.
        assertEquals(0, c.remaining("c", mapOf("v" to 70)))
        // With no limits there is no remaining count.
        assertNull(Config(JSONObject("{}")).remaining("v", mapOf("v" to 25)))
    }

    @Test
    fun anOvernightScheduleBelongsToItsStartDayAndEndsNextMorning() {
        // Monday from 22:00 (1320) to 06:00 (360) the next morning.
        val night = Sched("Night", setOf(1), 1320, 360, setOf("v"), enabled = true, strict = false)
        assertTrue(night.activeAt(cal(at(2, 23))))
        assertEquals(at(3, 6), night.windowEndMs(cal(at(2, 23))))
        // 2:00 on Tuesday still falls inside Monday's window.
        assertTrue(night.activeAt(cal(at(3, 2))))
        assertEquals(at(3, 6), night.windowEndMs(cal(at(3, 2))))
        assertFalse(night.activeAt(cal(at(3, 23))))
        // The night of Tuesday the 3rd is not scheduled, so neither its 23:00 nor its 2:00 the
        // next morning is active.
        assertFalse(night.activeAt(cal(at(4, 2))))
        assertFalse(night.copy(enabled = false).activeAt(cal(at(2, 23))))
        val day = Sched("Work", setOf(1), 540, 1020, setOf("v"), enabled = true, strict = false)
        // The end minute 1020 (17:00) is exclusive.
        assertEquals(listOf(true, false), listOf(day.activeAt(cal(at(2, 16, 59))), day.activeAt(cal(at(2, 17)))))
    }

    @Test
    fun usageEventsGiveTheForegroundAppAndTodaysMinutes() {
        noon()
        val hour = 3_600_000L
        usage("d", Event.ACTIVITY_RESUMED, 13 * hour)
        usage("d", Event.ACTIVITY_PAUSED, 12 * hour + 1)
        usage("a", Event.ACTIVITY_RESUMED, 8 * hour)
        usage("a", Event.ACTIVITY_PAUSED, hour / 2)
        usage("c", Event.ACTIVITY_PAUSED, hour / 3)
        usage("b", Event.ACTIVITY_RESUMED, hour / 3)
        val t = UsageTracker(app)
        assertEquals("b", t.foreground(now()))
        // b is the last app resumed and not paused since; apps with no minutes today, here c and
        // d, are left out of the map.
        assertEquals(mapOf("a" to 360, "b" to 20), t.usedMinutesToday(now(), setOf("a", "b", "c", "d")))
        usage("b", Event.ACTIVITY_PAUSED)
        idleFor(60)
        assertEquals(null, t.foreground(now()))
        // After b is paused, idle time adds nothing to its 20 minutes.
        assertEquals(mapOf("a" to 360, "b" to 20), t.usedMinutesToday(now(), setOf("a", "b", "c", "d")))
        usage("c", Event.ACTIVITY_RESUMED)
        usage("c", Event.SCREEN_NON_INTERACTIVE)
        idleFor(1)
        // The screen going non-interactive clears the foreground even though c was just resumed.
        assertEquals(null, t.foreground(now()))
        // A screen change inside "c": the old screen stops after the new one resumes.
        usage("c", Event.ACTIVITY_RESUMED, cls = "List")
        idleFor(60)
        usage("c", Event.ACTIVITY_PAUSED, cls = "List")
        usage("c", Event.ACTIVITY_RESUMED, cls = "Item")
        usage("c", Event.ACTIVITY_STOPPED, cls = "List")
        idleFor(120)
        // List stops only after Item resumes, so c stays in the foreground across the change.
        assertEquals("c", t.foreground(now()))
        // The 60 and 120 idle steps together give c its 3 minutes.
        assertEquals(3, t.usedMinutesToday(now(), setOf("a", "b", "c", "d"))["c"])
    }
}
