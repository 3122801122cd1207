/*
 * Parses one config JSON object into read-only enforcement rules once, in the constructor, and
 * afterwards only answers questions from those fields. The rules are selected apps, schedules,
 * per-app daily minute and open caps, a combined group cap, settings and an optional focus
 * session. statusFor tests a caller-supplied break window first, then the allowlist session,
 * selection, the session's package list, schedules, and finally the daily caps. It returns the
 * first rule that blocks, with its reason and end time. The caller supplies today's usage and open
 * counts; remaining uses the same minute limits.
 */
package com.prirono.scrollock

import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Enforcement rules parsed from the app's config JSON.
 */
class Config(val json: JSONObject) {

  val selected: Set<String>
  val labels = HashMap<String, String>()
  val schedules = ArrayList<Sched>()
  val limits = HashMap<String, Int>() // per-app daily minutes
  val groupLimit: Int // combined daily minutes across selected apps
  val strings: JSONObject // block-screen copy
  val mindful = HashSet<String>()
  val opensLimit = HashMap<String, Int>() // per-app daily open-count cap
  val weekly: JSONObject?
  val nudges: JSONObject?

  // Focus session
  private val sessionEnd: Long
  private val sessionPackages = HashSet<String>()
  val sessionId: String
  private val sessionLabel: String
  private val sessionStrict: Boolean
  private val sessionAllowlist: Boolean
  private val sessionAllowed = HashSet<String>() // allowlist mode: apps exempt from the rule

  val strictMode: Boolean
  val breaksPerDay: Int
  val breakMinutes: Int
  val reflection: Boolean
  val warnings: Boolean
  val overrideMinutes: Int
  val silence: Boolean
  val dnd: Boolean

  init {
    groupLimit = json.optInt("groupLimitMinutes", 0)
    strings = json.optJSONObject("blockStrings") ?: JSONObject()

    val sel = HashSet<String>()
    // Entries without a package are skipped, the label defaults to the package name, and a
    // repeated package keeps its last label.
    json.optJSONArray("selectedApps")?.let { arr ->
      for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        val pkg = o.optString("package", "")
        if (pkg.isEmpty()) continue
        sel.add(pkg)
        labels[pkg] = o.optString("label", pkg)
      }
    }
    selected = sel

    json.optJSONArray("schedules")?.let { arr ->
      for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        val days = HashSet<Int>()
        val da = o.optJSONArray("days") ?: JSONArray()
        for (d in 0 until da.length()) days.add(da.getInt(d))
        val pkgs = HashSet<String>()
        val pa = o.optJSONArray("packages") ?: JSONArray()
        for (p in 0 until pa.length()) pkgs.add(pa.getString(p))
        schedules.add(
          Sched(
            o.optString("name", "Schedule"),
            days, o.optInt("startMin", 0), o.optInt("endMin", 0), pkgs,
            o.optBoolean("enabled", true), o.optBoolean("strict", false)
          )
        )
      }
    }

    json.optJSONArray("limits")?.let { arr ->
      for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        val pkg = o.optString("package", "")
        val min = o.optInt("dailyMinutes", 0)
        // Zero or negative values store nothing, so they mean no cap for that package.
        if (min > 0) limits[pkg] = min
        val opens = o.optInt("maxOpens", 0)
        if (opens > 0) opensLimit[pkg] = opens
      }
    }

    val st = json.optJSONObject("settings") ?: JSONObject()
    strictMode = st.optBoolean("strictMode", false)
    breaksPerDay = st.optInt("emergencyBreaksPerDay", 2)
    breakMinutes = st.optInt("emergencyBreakMinutes", 5)
    reflection = st.optBoolean("reflectionPrompt", true)
    warnings = st.optBoolean("warnings", true)
    // Out-of-range values are clamped, for example 0 becomes 1 and 90 becomes 60.
    overrideMinutes = st.optInt("overrideMinutes", 5).coerceIn(1, 60)
    silence = st.optBoolean("silenceNotifications", true)
    dnd = st.optBoolean("dndWhileFocused", false)

    json.optJSONArray("mindfulApps")?.let { arr ->
      for (i in 0 until arr.length()) mindful.add(arr.getString(i))
    }

    weekly = json.optJSONObject("weekly")
    nudges = json.optJSONObject("nudges")

    val s = json.optJSONObject("session")
    if (s != null) {
      val startMs = s.optLong("startMs", 0L)
      val planned = s.optLong("plannedMinutes", 0L)
      // For example, startMs 1,000,000 with 25 planned minutes ends at 1,000,000 + 1,500,000 =
      // 2,500,000.
      sessionEnd = startMs + planned * 60_000L
      val arr = s.optJSONArray("packages") ?: JSONArray()
      for (i in 0 until arr.length()) sessionPackages.add(arr.getString(i))
      sessionLabel = s.optString("intention", "").ifEmpty { "Focus session" }
      sessionStrict = s.optBoolean("strict", false)
      sessionAllowlist = s.optBoolean("allowlist", false)
      s.optJSONArray("allowed")?.let { allowed ->
        for (i in 0 until allowed.length()) sessionAllowed.add(allowed.getString(i))
      }
      sessionId = s.optString("id", "")
    } else {
      sessionEnd = 0L
      sessionLabel = ""
      sessionStrict = false
      sessionAllowlist = false
      sessionId = ""
    }
  }

  val sessionEndMs: Long
    get() = sessionEnd

  /**
   * Allowlist mode counts only until the session end time passes.
   */
  fun allowlistActive(nowMs: Long): Boolean = sessionAllowlist && nowMs < sessionEnd

  /** Whether any rule could apply right now. */
  fun hasAnyRule(nowMs: Long): Boolean {
    // An allowlist session blocks everything except its allowed apps, regardless of selection.
    if (allowlistActive(nowMs)) return true
    // With nothing selected this is false even while a plain session runs, because statusFor
    // blocks session packages only if they are also selected.
    return selected.isNotEmpty() && (
      schedules.any { it.enabled } || limits.isNotEmpty() || opensLimit.isNotEmpty() ||
        groupLimit > 0 || sessionEnd > nowMs || mindful.isNotEmpty()
      )
  }

  /** @param used today's foreground minutes per package. @param opens today's open counts. */
  fun statusFor(
    pkg: String,
    nowMs: Long,
    used: Map<String, Int>,
    breakUntilMs: Long,
    opens: Map<String, Int> = emptyMap()
  ): Status {
    // During an emergency break nothing blocks, not even an allowlist session.
    if (nowMs < breakUntilMs) return Status(false)

    // Allowlist focus: everything is blocked except the picked apps.
    if (allowlistActive(nowMs) && !sessionAllowed.contains(pkg)) {
      return Status(true, "session", sessionLabel, sessionEnd, sessionStrict || strictMode)
    }

    // Outside the selected apps only the allowlist above blocks.
    if (!selected.contains(pkg)) return Status(false)

    if (nowMs < sessionEnd && sessionPackages.contains(pkg)) {
      return Status(true, "session", sessionLabel, sessionEnd, sessionStrict || strictMode)
    }

    val cal = Calendar.getInstance().apply { timeInMillis = nowMs }
    var schedUntil = 0L
    var schedLabel = ""
    var schedStrict = false
    // When several schedules match, the latest window end and that schedule's name win. Strictness
    // is set if any matching schedule is strict, even one whose name is not shown.
    for (s in schedules) {
      if (s.packages.contains(pkg) && s.activeAt(cal)) {
        val e = s.windowEndMs(cal)
        if (e > schedUntil) {
          schedUntil = e; schedLabel = s.name
        }
        if (s.strict) schedStrict = true
      }
    }
    // A match whose window end is not positive leaves schedUntil at 0 and does not block.
    if (schedUntil > 0) return Status(true, "schedule", schedLabel, schedUntil, schedStrict || strictMode)

    // Next local midnight; at 23:10, limit blocks last until 00:00 of the following day.
    val nextDay = (cal.clone() as Calendar).apply {
      add(Calendar.DAY_OF_YEAR, 1)
      set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
      set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    val lim = limits[pkg]
    // Reaching the limit already blocks, so 30 used minutes of a 30-minute limit block. Minute
    // limits are tested before open caps, and both before the group cap.
    if (lim != null && (used[pkg] ?: 0) >= lim) {
      return Status(true, "limit", "", nextDay, strictMode)
    }
    val openCap = opensLimit[pkg]
    if (openCap != null && (opens[pkg] ?: 0) >= openCap) {
      return Status(true, "opens", "", nextDay, strictMode)
    }
    if (groupLimit > 0) {
      // Only selected apps count toward the group total, and apps missing from used count as 0.
      val total = selected.sumOf { used[it] ?: 0 }
      if (total >= groupLimit) return Status(true, "group", "", nextDay, strictMode)
    }
    return Status(false)
  }

  /**
   * Returns null when neither a per-app limit nor a group limit applies, otherwise the smaller of
   * the two, never below zero. For example, a limit of 30 with 20 used and a group of 60 with 55
   * used gives min(10, 5) = 5.
   */
  fun remaining(pkg: String, used: Map<String, Int>): Int? {
    var r: Int? = null
    limits[pkg]?.let { r = it - (used[pkg] ?: 0) }
    if (groupLimit > 0) {
      val g = groupLimit - selected.sumOf { used[it] ?: 0 }
      r = if (r == null) g else minOf(r!!, g)
    }
    return r?.coerceAtLeast(0)
  }

  /**
   * Missing keys in blockStrings fall back to the given text.
   */
  fun str(key: String, fallback: String): String = strings.optString(key, fallback)
}
