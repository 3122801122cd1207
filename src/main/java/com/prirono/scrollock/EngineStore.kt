/*
 * Keeps all of the app's state in one private SharedPreferences file named "engine", as plain keys
 * plus JSON counters. Values that belong to a day are stored together with a "<name>_day" key
 * holding the date they were written. [todays] returns an empty object when that date is not
 * today, so each count starts again at the first [bump] of a new local day. Writes use apply(),
 * which updates the in-memory values at once and saves to disk in the background.
 */
package com.prirono.scrollock

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * The app's persisted state, on one private SharedPreferences file so every value survives a
 * process restart. Counts that belong to a day are stored beside the day they count, and read as
 * zero on any other day.
 */
class EngineStore(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("engine", Context.MODE_PRIVATE)

    /** The saved config JSON as a Config; null when nothing is saved or it does not parse. */
    fun config(): Config? = try { Config(JSONObject(configJson())) } catch (_: Exception) { null }

    fun configJson(): String = prefs.getString("config", "").orEmpty()
    fun setConfigJson(json: String) = prefs.edit().putString("config", json).apply()

    fun widgetJson(): String = prefs.getString("widget", "").orEmpty()
    fun setWidgetJson(json: String) = prefs.edit().putString("widget", json).apply()

    /** The local date as yyyy-MM-dd. */
    fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis()))

    fun lastHeartbeat(): Long = prefs.getLong("heartbeat", 0L)
    fun setHeartbeat(ms: Long) = prefs.edit().putLong("heartbeat", ms).apply()

    fun serviceStartFailed(): Long = prefs.getLong("start_failed", 0L)
    fun setServiceStartFailed(ms: Long) = prefs.edit().putLong("start_failed", ms).apply()

    /** True the first time for [key], false after, until [clearWarned]. */
    fun markWarned(key: String): Boolean {
        // The flag is read and then set, so a second call for the same key returns false until
        // [clearWarned] removes it.
        if (prefs.getBoolean("warned_$key", false)) return false
        prefs.edit().putBoolean("warned_$key", true).apply()
        return true
    }

    fun clearWarned(key: String) = prefs.edit().remove("warned_$key").apply()

    fun nudgeArmed(kind: String): Long = prefs.getLong("nudge_armed_$kind", 0L)
    fun setNudgeArmed(kind: String, ms: Long) = prefs.edit().putLong("nudge_armed_$kind", ms).apply()
    fun nudgeFired(kind: String): String = prefs.getString("nudge_fired_$kind", "").orEmpty()
    /**
     * Stores today's date rather than a flag, so a caller can tell whether the nudge already fired
     * today by comparing it with [today].
     */
    fun setNudgeFired(kind: String) = prefs.edit().putString("nudge_fired_$kind", today()).apply()

    /** Times today the person left a block with Go home. */
    fun resistedToday(): Int = todays("resisted").optInt("n", 0)
    fun addResisted() = bump("resisted", "n")

    /** The emergency break lifts every block until this instant. */
    fun breakUntil(): Long = prefs.getLong("break_until", 0L)
    fun breaksToday(): Int = todays("breaks").optInt("n", 0)

    fun startBreak(minutes: Int) {
        // A new break replaces any running one. For example, 5 minutes gives now + 300,000 ms,
        // computed in Long arithmetic.
        prefs.edit().putLong("break_until", System.currentTimeMillis() + minutes * 60_000L).apply()
        bump("breaks", "n")
    }

    /** Until when the mindful pause lets [pkg] be, after its Continue. */
    fun letBeUntil(pkg: String): Long = prefs.getLong("let_be_$pkg", 0L)
    fun setLetBeUntil(pkg: String, ms: Long) = prefs.edit().putLong("let_be_$pkg", ms).apply()

    /** Today's open count per package. */
    fun opensToday(): Map<String, Int> {
        val o = todays("opens")
        // Every key in the day's JSON is a package name, and its value is that package's open
        // count.
        return o.keys().asSequence().associateWith { o.getInt(it) }
    }

    fun addOpen(pkg: String) = bump("opens", pkg)

    /** The JSON counts saved under [name], or none when they were saved on another day. */
    private fun todays(name: String): JSONObject {
        if (prefs.getString("${name}_day", "") != today()) return JSONObject()
        // Saved text that does not parse reads as no counts at all instead of failing.
        return try { JSONObject(prefs.getString(name, "{}")!!) } catch (_: Exception) { JSONObject() }
    }

    private fun bump(name: String, key: String) {
        // Counts saved on an earlier day read as empty here. For example, yesterday's {"app": 3}
        // becomes {"app": 1} today after one bump.
        val o = todays(name)
        o.put(key, o.optInt(key, 0) + 1)
        // The count and its date are written in the same edit, so they are saved together.
        prefs.edit().putString(name, o.toString()).putString("${name}_day", today()).apply()
    }
}
