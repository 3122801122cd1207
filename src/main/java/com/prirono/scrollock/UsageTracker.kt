package com.prirono.scrollock

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import java.util.Calendar

/**
 * Foreground app, tracked from usage events.
 *
 * Each new stretch is queried from the last check instant (bounded overlap),
 * ending events of the screen in front clear the current app, and screen-off or a device shutdown event
 * wipes it. The very first query looks back a bounded 3 h.
 */
class UsageTracker(private val ctx: Context) {
    private val usm: UsageStatsManager = ctx.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager

    private var current: String? = null     // package currently in front, null = none/unknown
    private var currentClass: String? = null // its screen in front
    private var lastQuery = 0L              // instant of the last successful usage query
    private var seeded = false              // first query after process start: look back bounded

    fun hasAccess(): Boolean {
        val ops = ctx.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        return ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), ctx.packageName) ==
                AppOpsManager.MODE_ALLOWED
    }

    /** Package currently in the foreground as of [now]; null = unknown / fail-open. */
    fun foreground(now: Long): String? {
        // The 1.5 s overlap re-reads events near the last check. Replaying them sets the same
        // current app again.
        val begin = if (!seeded) now - SEED_MS else lastQuery - 1500
        // On a failed query, lastQuery and seeded stay as they were, so the next call re-covers
        // the missed stretch.
        val ev = try { usm.queryEvents(begin, now) } catch (_: Exception) { null }
            ?: return current
        val e = UsageEvents.Event()
        while (ev.hasNextEvent()) {
            ev.getNextEvent(e)
            when (e.eventType) {
                UsageEvents.Event.MOVE_TO_FOREGROUND, UsageEvents.Event.ACTIVITY_RESUMED -> {
                    current = e.packageName; currentClass = e.className
                }
                UsageEvents.Event.MOVE_TO_BACKGROUND, UsageEvents.Event.ACTIVITY_STOPPED ->
                    if (current == e.packageName && currentClass == e.className) current = null
                UsageEvents.Event.DEVICE_SHUTDOWN -> current = null
                UsageEvents.Event.SCREEN_NON_INTERACTIVE -> current = null
            }
        }
        seeded = true
        lastQuery = now
        return current
    }

    companion object {
        private const val SEED_MS = 3 * 60 * 60 * 1000L
        private const val MAX_OPEN_MS = 6 * 60 * 60 * 1000L
    }

    private var usageDay = ""
    private var usageKey = ""
    private var usageFrom = 0L
    private val usageOpen = HashMap<String, Long>()
    private val usageOpenClass = HashMap<String, String?>()
    private val usageTotal = HashMap<String, Long>()

    /**
     * Minutes each of [packages] was in the foreground since local midnight, paired
     * RESUMED -> PAUSED/STOPPED, each span capped at 6 h. The running session of a
     * still-open app counts up to [now]. Later calls with the same day and package
     * set are incremental; changing either rebuilds once.
     */
    fun usedMinutesToday(now: Long, packages: Set<String>): Map<String, Int> {
        if (packages.isEmpty()) return emptyMap()
        val day = Calendar.getInstance().apply {
            timeInMillis = now; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        val dayKey = day.toString()
        val key = packages.sorted().joinToString("|")
        // Sorting makes the key independent of set order. A new day or a different set drops all
        // totals and re-reads from midnight.
        if (dayKey != usageDay || key != usageKey || usageFrom < day) {
            usageDay = dayKey; usageKey = key; usageFrom = day
            usageOpen.clear(); usageOpenClass.clear(); usageTotal.clear()
        }
        val ev = try { usm.queryEvents(usageFrom, now) } catch (_: Exception) { null }
        if (ev != null) {
            val e = UsageEvents.Event()
            var lastEvent = usageFrom
            // Skip only overlap from the previous bounded read; events at the boundary
            // instant are real and must count.
            while (ev.hasNextEvent()) {
                ev.getNextEvent(e)
                // Events are skipped only when their timestamp is before usageFrom.
                if (e.timeStamp < usageFrom) continue
                if (e.timeStamp > lastEvent) lastEvent = e.timeStamp
                val pkg = e.packageName ?: continue
                if (pkg !in packages) continue
                when (e.eventType) {
                    UsageEvents.Event.ACTIVITY_RESUMED -> { usageOpen[pkg] = e.timeStamp; usageOpenClass[pkg] = e.className }
                    UsageEvents.Event.ACTIVITY_PAUSED, UsageEvents.Event.ACTIVITY_STOPPED -> {
                        val start = if (usageOpenClass[pkg] == e.className) usageOpen.remove(pkg) else null
                        // A pause or stop with no recorded resume of its screen adds nothing. Example: a 7 h
                        // span adds only 6 h.
                        if (start != null) usageTotal[pkg] =
                            (usageTotal[pkg] ?: 0L) + (e.timeStamp - start).coerceIn(0L, MAX_OPEN_MS)
                    }
                }
            }
            // Next time, the read starts at the newest event seen. If the query failed, usageFrom
            // stays where it was and the cached totals are used.
            usageFrom = lastEvent
        }
        val total = HashMap(usageTotal)
        // Open sessions are added to a copy, so repeated calls never fold the running time into
        // usageTotal.
        for ((pkg, start) in usageOpen) total[pkg] = (total[pkg] ?: 0L) + (now - start).coerceIn(0L, MAX_OPEN_MS)
        val out = LinkedHashMap<String, Int>()
        // Truncates: 119,999 ms counts as 1 minute.
        for ((pkg, t) in total) out[pkg] = (t / 60_000).toInt()
        return out
    }
}
