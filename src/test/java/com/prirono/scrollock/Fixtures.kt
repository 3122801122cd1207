/*
 * Shared test helpers used by the test files. They pin the clock and time zone, advance the main
 * looper, add usage events, and read or click the visible texts of the block screen, whether in an
 * activity or in overlay windows. [noon] must run before anything reads the time, and the tests
 * call it in their @Before methods.
 */
package com.prirono.scrollock

import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import java.time.Duration
import java.time.Instant
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Helpers shared by the tests. */
val app: Context get() = RuntimeEnvironment.getApplication()

fun store() = EngineStore(app)

/**
 * Makes it noon: a time zone in which the real clock reads 12:00 now, and the app's clock set to
 * the real one (JDK code such as Calendar.getInstance() reads the real clock).
 */
fun noon(): Long {
    val real = Instant.now().toEpochMilli()
    // The zone's offset is noon minus the real time of day. For example, at 15:00 UTC the offset
    // is −3 h, so local time reads 12:00. The result lies within ±12 h, so it fits in an Int.
    // Starting at noon means a test's few simulated minutes never cross a day boundary, where
    // day-keyed counts would reset.
    TimeZone.setDefault(SimpleTimeZone((12 * 3_600_000L - real % 86_400_000L).toInt(), "Noon"))
    // Sets the simulated clock that the app's code reads to the real time, so both clocks agree at
    // the start.
    SystemClock.setCurrentTimeMillis(real)
    return real
}

/** Today at [hour]:[minute] in the zone that [noon] set. */
fun todayAt(hour: Int, minute: Int): Long = Calendar.getInstance().apply {
    set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis

/** The clock that the app's code reads. */
fun now() = ShadowSystem.currentTimeMillis()

/**
 * Advancing the main looper's clock runs whatever was posted in that time, such as the engine loop
 * and the screen's ticker.
 */
fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** A usage event of screen [cls] at [ago] ms before now: 1 is ACTIVITY_RESUMED, 2 ACTIVITY_PAUSED. */
fun usage(pkg: String, type: Int, ago: Long = 0L, cls: String? = null) = shadowOf(app.getSystemService(UsageStatsManager::class.java))
    .addEvent(EventBuilder.buildEvent().setPackage(pkg).setClass(cls).setTimeStamp(now() - ago).setEventType(type).build())

/** The views shown over other apps. */
fun overlays(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
    .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

/** Visible texts below [v], depth first. */
fun texts(v: View): List<String> = when {
    // A hidden view hides its whole subtree, just as it does on screen.
    v.visibility != View.VISIBLE -> emptyList()
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    v is TextView -> listOf(v.text.toString())
    else -> emptyList()
}

fun click(v: View, text: String) {
    fun find(x: View): View? = when {
        x.visibility != View.VISIBLE -> null
        x is TextView && x.text.toString() == text -> x
        x is ViewGroup -> (0 until x.childCount).firstNotNullOfOrNull { find(x.getChildAt(it)) }
        else -> null
    }
    // Clicks the first visible view showing exactly [text]. If none is found, !! throws and the
    // test fails.
    find(v)!!.performClick()
}
