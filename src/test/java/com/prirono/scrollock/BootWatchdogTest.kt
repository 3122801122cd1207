/*
 * Robolectric tests of what [BootReceiver] and [Watchdog] do after boot and on each watchdog
 * alarm. The engine starts and the watchdog alarm is armed only when the saved config has rules. A
 * refused start is recorded, and the user is told about it once until the engine runs again. An
 * engine is restarted only when its heartbeat is stale. Without rules, the alarm chain ends.
 */
package com.prirono.scrollock

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootWatchdogTest {
    /**
     * One selected app with a 30-minute daily limit, which is enough to count as having rules.
     */
    private val rules = """{"selectedApps":[{"package":"com.example.video"}],
        "limits":[{"package":"com.example.video","dailyMinutes":30}]}"""
    private val shadowApp get() = shadowOf(app as Application)
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    /**
     * Only the "Protection stopped" notifications; other notifications are ignored.
     */
    private val told get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.extras.getString("android.title") == "Protection stopped" }
    private val engine = ComponentName(app, EngineService::class.java)

    /** A device that refuses to start the engine. */
    private val refusing = object : ContextWrapper(app) {
        // Acts like a device that refuses to start a foreground service from the background.
        override fun startForegroundService(service: Intent) = throw IllegalStateException("not allowed")
    }

    @Before
    fun setUp() {
        noon()
        // Granted so that the stop notice can actually be posted.
        shadowApp.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun receive(action: String, ctx: android.content.Context = app) =
        BootReceiver().onReceive(ctx, Intent(action).setClass(app, BootReceiver::class.java))

    @Test
    fun afterBootTheEngineStartsAndTheWatchdogIsArmedOnlyWhenRulesExist() {
        receive(Intent.ACTION_BOOT_COMPLETED)
        // With no config saved at all, nothing is started.
        assertNull(shadowApp.nextStartedService)
        store().setConfigJson("""{"selectedApps":[]}""")
        receive(Intent.ACTION_BOOT_COMPLETED)
        assertNull(shadowApp.nextStartedService)
        assertTrue(alarms.isEmpty())
        store().setConfigJson(rules)
        receive(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(engine, shadowApp.nextStartedService.component)
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarms.single().type)
    }

    @Test
    fun aRefusedStartIsRecordedAndToldOnceUntilTheEngineRunsAgain() {
        store().setConfigJson(rules)
        receive(Intent.ACTION_BOOT_COMPLETED, refusing)
        // The refusal time is recorded with the app's clock, the user is told once, and the
        // watchdog is still armed so it can retry.
        assertEquals(now(), store().serviceStartFailed())
        assertEquals(1, told.size)
        assertEquals(1, alarms.size)
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // The warning is already marked, so a second notice is not posted.
        Watchdog.notifyStopped(app, store().config(), store())
        assertTrue(told.isEmpty())
        // Running the engine's onStartCommand clears the warning, so the next stop is told again.
        Robolectric.buildService(EngineService::class.java).create().startCommand(0, 1)
        Watchdog.notifyStopped(app, store().config(), store())
        assertEquals(1, told.size)
    }

    @Test
    fun theWatchdogRestartsOnlyAStaleEngine() {
        store().setConfigJson(rules)
        // A heartbeat 10 s old counts as fresh: the engine is not restarted, but the next alarm is
        // armed. At 30 s old it counts as stale and the engine is started.
        store().setHeartbeat(now() - 10_000)
        receive(Watchdog.ACTION)
        assertNull(shadowApp.nextStartedService)
        assertEquals(1, alarms.size)
        store().setHeartbeat(now() - 30_000)
        receive(Watchdog.ACTION)
        assertEquals(engine, shadowApp.nextStartedService.component)
    }

    @Test
    fun withoutRulesTheWatchdogChainEnds() {
        store().setConfigJson("""{"selectedApps":[]}""")
        receive(Watchdog.ACTION)
        assertNull(shadowApp.nextStartedService)
        assertTrue(alarms.isEmpty())
    }
}
