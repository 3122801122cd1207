/*
 * Robolectric tests drive the real MainActivity through its views: saving the rules and progress
 * text, the vendor settings guide, the block screen preview, and the route carried by a tip
 * notification. Each test builds the activity, finds controls by their text or by walking the tree
 * for EditText fields, and then reads the side effects from the shadowed Android services: the
 * started service, scheduled alarms, the started activity, toasts and notifications. setUp calls
 * noon() and grants overlay drawing before any activity is built.
 */
package com.prirono.scrollock

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so each use takes the shadow of the current application; reading
     * nextStartedService removes that entry from the shadow's queue.
     */
    private val shadowApp get() = shadowOf(app as Application)
    /**
     * The component every saved or previewed rule set is expected to start.
     */
    private val engine = ComponentName(app, EngineService::class.java)

    @Before
    fun setUp() {
        noon()
        ShadowSettings.setCanDrawOverlays(true)
    }

    /**
     * Depth-first and in child order, so the fields come back in layout order; save relies on the
     * first being the rules field and the second the progress field.
     */
    private fun edits(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { edits(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun save(root: View, rules: String, progress: String) {
        // zip stops at the shorter list, so any fields beyond the second keep their text.
        edits(root).zip(listOf(rules, progress)).forEach { (field, text) -> field.setText(text) }
        click(root, "Save")
        idleFor(0)
    }

    @Test
    fun savedRulesStartProtectionAndArmTheWatchdogAndReminders() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val root = c.get().window.decorView
        // Before anything is saved, the status line reads off.
        assertTrue(texts(root).any { "Protection: off" in it })
        save(root, """{"selectedApps":[{"package":"com.example.video"}],"nudges":{"morning":true}}""", "")
        // Saving valid rules starts EngineService.
        assertEquals(engine, shadowApp.nextStartedService.component)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // A set, so the check ignores alarm order and passes only if exactly these two actions,
        // the watchdog and the reminders, are armed.
        assertEquals(setOf(Watchdog.ACTION, Nudges.ACTION), alarms.map { shadowOf(it.operation).savedIntent.action }.toSet())
        // Saving rules leaves the widget data empty.
        assertEquals("", store().widgetJson())
        store().setHeartbeat(now())
        // Only after a fresh heartbeat and a pause and resume does the status line switch to on.
        c.pause().resume()
        assertTrue(texts(root).any { "Protection: on" in it })
    }

    @Test
    fun textThatIsNotAJsonObjectIsRefusedAndNothingIsSaved() {
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        save(root, "{not json", "")
        // "{}" is a valid rules object, but "[1]" is an array rather than an object, so the
        // progress field is refused.
        save(root, "{}", "[1]")
        assertEquals(listOf(true, true), edits(root).map { it.error != null })
        // The config stays empty even after the second save, so refusing either field keeps the
        // valid rules from being saved as well.
        assertEquals("", store().configJson())
        assertNull(shadowApp.nextStartedService)
    }

    @Test
    fun theVendorGuideOpensTheFirstScreenThatStarts() {
        ShadowBuild.setManufacturer("Xiaomi")
        shadowApp.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With activity checking on, starting an intent that no registered activity resolves fails
        // instead of passing silently.
        shadowApp.checkActivities(true)
        val popup = ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity")
        // Only the popup screen is registered, together with its intent filter, so the autostart
        // step has nothing it can open.
        shadowOf(app.packageManager).addActivityIfNotPresent(popup)
        shadowOf(app.packageManager).addIntentFilterForActivity(popup, IntentFilter("miui.intent.action.APP_PERM_EDITOR"))
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // One button per entry in ALL_STEPS, in the same order.
        assertEquals(OemSettings.ALL_STEPS.map { "Vendor setting: $it" }, texts(root).filter { it.startsWith("Vendor") })
        click(root, "Vendor setting: popup")
        assertEquals(popup, shadowApp.nextStartedActivity.component)
        click(root, "Vendor setting: autostart")
        assertEquals("This setting could not be opened", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun thePreviewReachesTheBlockScreenUntilItIsClosed() {
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        click(root, "Preview block screen")
        // Builds the service from the intent the preview button started, then runs onCreate and
        // one start command with flags 0 and start id 1.
        val svc = Robolectric.buildService(EngineService::class.java, shadowApp.nextStartedService).create().startCommand(0, 1).get()
        idleFor(1)
        val shown = overlays().single()
        assertEquals("Scrollock", texts(shown).first())
        // While the overlay is showing, the service keeps running.
        assertFalse(shadowOf(svc).isStoppedBySelf)
        click(shown, "Close")
        idleFor(1)
        // Closing removes the only overlay and makes the service stop itself.
        assertTrue(overlays().isEmpty() && shadowOf(svc).isStoppedBySelf)
    }

    @Test
    fun aTipOpensTheMainScreenWithItsRouteOnlyWithThePermission() {
        val nm = app.getSystemService(NotificationManager::class.java)
        Push.show(app, "Tip", "Body", "focus")
        // Without POST_NOTIFICATIONS, show posts nothing.
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        shadowApp.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Push.show(app, "Tip", "Body", "focus")
        val n = shadowOf(nm).allNotifications.single()
        assertEquals(Push.CHANNEL, n.channelId)
        // The PendingIntent's saved intent opens MainActivity and carries the route passed to
        // show.
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(ComponentName(app, MainActivity::class.java), open.component)
        assertEquals("focus", open.getStringExtra(Push.EXTRA_ROUTE))
    }
}
