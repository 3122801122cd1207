/*
 * Tests for the Nudges reminders: schedule arms one alarm per enabled kind, and fire posts a
 * notification built from a body template and then arms the kind again. config writes the rules
 * JSON with its nudges and blockStrings, and widget writes today's progress against a fixed
 * 60-minute goal. armed reads the alarm shadow back as a map from kind to trigger time, and posted
 * fires one kind and returns its text. setUp calls noon() and grants the notification permission
 * before each test.
 */
package com.prirono.scrollock

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NudgesTest {
    /**
     * Milliseconds in a day, added to times that were pushed to tomorrow.
     */
    private val day = 86_400_000L
    private val nm get() = app.getSystemService(NotificationManager::class.java)

    @Before
    fun setUp() {
        noon()
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun config(nudges: String, strings: String = "{}") =
        store().setConfigJson("""{"nudges":$nudges,"blockStrings":$strings}""")

    /**
     * The date is store().today(), so the progress counts as today's.
     */
    private fun widget(focus: Int, streak: Int) = store()
        .setWidgetJson("""{"date":"${store().today()}","focusMinutes":$focus,"goalMinutes":60,"streak":$streak}""")

    /** Armed reminder alarms: kind to trigger time. */
    private fun armed() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .associate { shadowOf(it.operation).savedIntent.getStringExtra("kind") to it.triggerAtTime }

    private fun posted(kind: String): String? {
        // Clearing first lets singleOrNull see only this firing's notification, and it returns
        // null when nothing was posted.
        nm.cancelAll()
        Nudges.fire(app, kind)
        // "android.text" is the extras key for the notification's body text.
        return shadowOf(nm).allNotifications.singleOrNull()?.extras?.getCharSequence("android.text")?.toString()
    }

    @Test
    fun scheduleArmsEachEnabledKindAtItsMinuteAndCancelsTheOthers() {
        // Wake 12:30, bed 23:00: morning 13:00, wind-down 22:30, evening 21:30, streak 19:30.
        config("""{"morning":true,"winddown":true,"streak":true,"evening":true,"wakeMin":750,"bedMin":1380}""")
        Nudges.schedule(app)
        assertEquals(mapOf("morning" to todayAt(13, 0), "winddown" to todayAt(22, 30),
            "streak" to todayAt(19, 30), "evening" to todayAt(21, 30)), armed())
        // A minute already past today is armed for tomorrow.
        config("""{"morning":true,"wakeMin":600}""")
        Nudges.schedule(app)
        // Wake at 600 puts morning at 10:30, which has already passed, so it is armed for the same
        // time tomorrow.
        assertEquals(mapOf("morning" to todayAt(10, 30) + day), armed())
    }

    @Test
    fun aFiringPostsTheFilledTemplateAndRearms() {
        config("""{"evening":true,"goal":"Read more","bedMin":1380}""",
            """{"nudge_evening_body":"{goal} {focus} {remaining} {resisted} {streak} {time}"}""")
        widget(focus = 20, streak = 3)
        store().addResisted()
        // Traced: goal "Read more", focus 20, remaining 60 − 20 = 40, resisted 1 from the single
        // addResisted, streak 3; startsWith allows text after the template.
        assertTrue(posted("evening")!!.startsWith("Read more 20 40 1 3 11:00"))
        // After firing, evening is armed again for 21:30, 90 minutes before the 23:00 bed time.
        assertEquals(mapOf("evening" to todayAt(21, 30)), armed())
    }

    @Test
    fun aLateFiringOfTheArmedMinuteStillPostsTodayButAChangedMinuteDoesNot() {
        // Morning at 11:40 was armed earlier today and is 20 minutes late.
        config("""{"morning":true,"wakeMin":670}""")
        // Wake 670 puts morning at 11:40, the same minute recorded as armed.
        store().setNudgeArmed("morning", todayAt(11, 40))
        val before = Instant.now().toEpochMilli()
        Nudges.schedule(app)
        // Because the armed minute has not changed, the late reminder is armed 3 to 4 seconds from
        // now rather than tomorrow.
        assertTrue(armed().getValue("morning") - before in 3_000L..4_000L)
        config("""{"morning":true,"wakeMin":660}""")
        Nudges.schedule(app)
        // Wake 660 moves morning to 11:30, which no longer matches the recorded 11:40, so it goes
        // to tomorrow.
        assertEquals(mapOf("morning" to todayAt(11, 30) + day), armed())
    }

    @Test
    fun restDaysAndAStreakNotAtRiskPostNothing() {
        val strings = """{"nudge_morning_body":"Morning","nudge_streak_body":"Keep your {streak} days"}"""
        // Today is listed as a rest day, so neither kind posts.
        config("""{"morning":true,"streak":true,"restDays":["${store().today()}"]}""", strings)
        widget(focus = 10, streak = 2)
        assertEquals(listOf(null, null), listOf(posted("morning"), posted("streak")))
        config("""{"morning":true,"streak":true}""", strings)
        assertEquals(listOf("Morning", "Keep your 2 days"), listOf(posted("morning"), posted("streak")))
        widget(focus = 60, streak = 2)
        // Focus 60 meets the 60-minute goal, so the streak is not at risk and nothing is posted.
        assertEquals(null, posted("streak"))
    }
}
