package com.prirono.scrollock

import java.util.Calendar

/** A "schedule" rule: day-of-week + time-of-day windows. Overnight if end <= start. */
data class Sched(
    val name: String,
    val days: Set<Int>,          // ISO: Mon=1 … Sun=7
    val startMin: Int,
    val endMin: Int,
    val packages: Set<String>,
    val enabled: Boolean,
    val strict: Boolean
) {
    /**
     * With start == end, the window covers the whole day.
     */
    private val crosses get() = endMin <= startMin

    fun activeAt(cal: Calendar): Boolean {
        if (!enabled) return false
        val m = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        val d = isoDay(cal)
        return if (!crosses) {
            d in days && m in startMin until endMin
        } else {
            // Example for 22:00–06:00: Tuesday 02:00 is active only if Monday (the start day) is
            // in [days].
            val prev = if (d == 1) 7 else d - 1
            (d in days && m >= startMin) || (prev in days && m < endMin)
        }
    }

    /** End-of-window epoch millis for the active instance. */
    fun windowEndMs(cal: Calendar): Long {
        val m = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        val end = (cal.clone() as Calendar).apply {
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            set(Calendar.HOUR_OF_DAY, endMin / 60); set(Calendar.MINUTE, endMin % 60)
            // After the start, an overnight window ends on the next day. Before the start it is in
            // the morning tail, which ends today.
            if (crosses && m >= startMin) add(Calendar.DAY_OF_YEAR, 1)
        }
        return end.timeInMillis
    }

    companion object {
        /** ISO day of week: Mon=1 … Sun=7. */
        fun isoDay(cal: Calendar): Int = ((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 1
    }
}
