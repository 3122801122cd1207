/*
 * Robolectric tests of [EngineService]'s loop, driven by simulated usage events and main-looper
 * time. Each test saves a config, starts the service, moves apps to the front with [front] and
 * checks the overlay windows. Together they cover limit blocks and the heartbeat, the fallback to
 * [BlockActivity], protected apps, the opens cap, mindful pauses with Continue, emergency breaks,
 * and the engine stopping itself when there are no rules.
 */
package com.prirono.scrollock

import android.app.AlarmManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class EngineServiceTest {
    private val video = "com.example.video"
    private val notes = "com.example.notes"
    /**
     * The video app is selected with a 30-minute daily limit.
     */
    private val overLimit = """{"selectedApps":[{"package":"$video","label":"Video"}],
        "limits":[{"package":"$video","dailyMinutes":30}]}"""

    @Before
    fun setUp() {
        noon()
        // Overlay permission is on by default, so blocks appear as overlay windows unless a test
        // turns it off.
        ShadowSettings.setCanDrawOverlays(true)
    }

    private fun engine(json: String) = store().setConfigJson(json).let {
        // Saves the rules first, because the service reads the config on every tick.
        Robolectric.buildService(EngineService::class.java).create().startCommand(0, 1).get()
    }

    /** [pkg] comes to the front, and the engine ticks. */
    private fun front(pkg: String) {
        // A resumed event now, followed by one simulated second, so exactly one tick sees the new
        // front app.
        usage(pkg, 1)
        idleFor(1)
    }

    @Test
    fun blocksASelectedAppOverItsLimitWhileInFrontAndKeepsTheHeartbeat() {
        // The video app was resumed 40 minutes ago, which puts it past its 30-minute limit when
        // the engine first ticks.
        usage(video, 1, 40 * 60_000L)
        engine(overLimit)
        assertEquals(listOf("Video", "You have used today's time for this app"), texts(overlays().single()).take(2))
        assertTrue(now() - store().lastHeartbeat() < 1000)
        front(notes)
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun withoutOverlayPermissionTheBlockActivityIsStarted() {
        ShadowSettings.setCanDrawOverlays(false)
        usage(video, 1, 40 * 60_000L)
        engine(overLimit)
        val req = BlockRequest.from(shadowOf(app as android.app.Application).nextStartedActivity)
        assertEquals(listOf(video, "Video", "limit"), listOf(req.pkg, req.label, req.reason))
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun protectedAppsAreNeverBlocked() {
                // The session uses an allowlist, yet Settings and this app are still protected and
                // stay unblocked.
                engine("""{"session":{"startMs":${now()},"plannedMinutes":60,"allowlist":true}}""")
        for (pkg in listOf("com.android.settings", app.packageName)) {
            front(pkg)
            assertTrue(overlays().isEmpty())
        }
        front(notes)
        assertEquals("Blocked during your focus session: Focus session", texts(overlays().single())[1])
    }

    @Test
    fun theOpenAfterTheLastAllowedOneIsBlocked() {
        engine("""{"selectedApps":[{"package":"$video"}],"limits":[{"package":"$video","maxOpens":3}]}""")
        repeat(3) {
            front(video)
            // The extra tick shows that staying in front does not count as another open.
            idleFor(1)
            assertTrue(overlays().isEmpty())
            front(notes)
        }
        // The fourth arrival is the open after the three allowed ones.
        front(video)
        assertEquals("You have opened this app as often as you allowed today", texts(overlays().single())[1])
    }

    @Test
    fun aMindfulAppPausesEachTimeUntilContinueLetsItBe() {
        // The notes app is selected only so the engine has rules and keeps running; the video app
        // is mindful only.
        engine("""{"selectedApps":[{"package":"$notes"}],"mindfulApps":["$video"],"settings":{"overrideMinutes":5}}""")
        front(video)
        idleFor(1)
        assertTrue(texts(overlays().single()).contains("Continue"))
        front(notes)
        assertTrue(overlays().isEmpty())
        front(video)
        // Continue closes the pause and lets the video app be for 5 minutes, so coming back within
        // that time shows no pause.
        click(overlays().single(), "Continue")
        assertTrue(overlays().isEmpty())
        front(notes)
        front(video)
        assertTrue(overlays().isEmpty())
        // Once 300 s have passed, the let-be time is over and the next arrival pauses again.
        idleFor(300)
        front(notes)
        front(video)
        assertEquals(1, overlays().size)
    }

    @Test
    fun anEmergencyBreakLiftsTheBlockForItsMinutes() {
        usage(video, 1, 40 * 60_000L)
        engine(overLimit)
        click(overlays().single(), "Emergency break")
        idleFor(1)
        assertTrue(overlays().isEmpty())
        assertEquals(1, store().breaksToday())
        // The video app stays in front, so the block returns once the 5-minute break has ended.
        idleFor(300)
        assertEquals(1, overlays().size)
    }

    @Test
    fun withoutRulesTheEngineStopsItselfAndCancelsTheWatchdog() {
        Watchdog.schedule(app)
        // With no selected apps and no rules, the first tick stops the service and cancels the
        // alarm armed above.
        val svc = engine("""{"selectedApps":[]}""")
        idleFor(1)
        assertTrue(shadowOf(svc).isStoppedBySelf)
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
    }
}
