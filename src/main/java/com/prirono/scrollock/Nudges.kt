package com.prirono.scrollock

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import org.json.JSONObject

/**
 * Opt-in reminders: morning nudge, bedtime wind-down, streak reminder, evening
 * recap.
 *
 * All times derive from the wake ("wakeMin") and bedtime ("bedMin") minutes in
 * the nudge config:
 *
 *  - morning   → wake + 30 min   ("start your day focused")
 *  - winddown  → bedtime − 30 min
 *  - streak    → 19:30, or bedtime − 150 min, whichever is earlier
 *  - evening   → bedtime − 90 min ("here's your day")
 *
 * Alarms are delivered to [BootReceiver]. Each fire re-schedules, so reminders
 * track schedule edits. The once-per-day "fired" stamp lets a late alarm still
 * show, and the day's armed time is persisted so that rule never fires a slot
 * that was changed since.
 *
 * Content is template-driven: the config supplies the text; a handful of local
 * variables ({goal},{focus},{resisted},{streak},{time},{remaining}) keep them
 * current. Off by default; the four kinds are independent toggles.
 */
object Nudges {
  const val ACTION = "com.prirono.scrollock.NUDGE"
  /**
   * A kind's index sets its alarm request code (+20), tap-intent request code (+40) and
   * notification id (1100+). Reordering this list changes those codes, so alarms armed under the
   * old codes would no longer be cancelled.
   */
  private val KINDS = listOf("morning", "winddown", "streak", "evening")
  private const val CH = "nudges"

  /** (Re)arm everything from persisted Config. Kinds that are off, or all of
   *  them when the config can't be read, are cancelled. */
  fun schedule(ctx: Context) {
    // Any failure reading the config yields null, which makes the loop below cancel every kind.
    val n = try { EngineStore(ctx).config()?.nudges } catch (_: Exception) { null }
    for ((i, kind) in KINDS.withIndex()) {
      val on = n?.optBoolean(kind, false) ?: false
      // `n!!` cannot throw here: `on` is only true when `n` is non-null.
      if (on) arm(ctx, i, kind, minuteOf(n!!, kind)) else cancel(ctx, i, kind)
    }
  }

  /** The day's fire minute-of-day for a kind, clamped sanely. A bedtime at or
   *  before wake is taken as the next day. */
  internal fun minuteOf(n: JSONObject, kind: String): Int {
    val wake = n.optInt("wakeMin", 420).coerceIn(0, 1439)
    var bed = n.optInt("bedMin", 1380).coerceIn(0, 1439)
    // Example: wake 420 (07:00) and bed 60 (01:00) make bed 1500. Winddown is then 1470, which
    // normalises to 30 (00:30).
    if (bed <= wake) bed += 1440                     // wraps midnight
    val raw = when (kind) {
      "morning" -> wake + 30
      "winddown" -> bed - 30
      "evening" -> bed - 90
      else -> minOf(1170, bed - 150)                 // streak reminder
    }
    // Kotlin `%` keeps the sign, so this double modulo maps negatives too. Example: wake 0, bed
    // 100 gives a streak of -50, which becomes 1390.
    return ((raw % 1440) + 1440) % 1440
  }

  /**
   * Only the request code and action tell these PendingIntents apart, not the extras. Each kind
   * needs its own index so arm replaces, and cancel matches, exactly its own alarm.
   */
  private fun pending(ctx: Context, index: Int, kind: String): PendingIntent =
    PendingIntent.getBroadcast(
      ctx, index + 20, Intent(ctx, BootReceiver::class.java)
        .setAction(ACTION).putExtra("kind", kind),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

  private fun arm(ctx: Context, index: Int, kind: String, minuteOfDay: Int) {
    // Any failure is swallowed, leaving whatever alarm was set before untouched.
    try {
      val store = EngineStore(ctx)
      val now = Calendar.getInstance()
      val cal = (now.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, minuteOfDay / 60)
        set(Calendar.MINUTE, minuteOfDay % 60); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
      }
      val fire = cal.timeInMillis
      val at = when {
        // The 5 s margin keeps a time that is effectively now from being set as a future alarm.
        fire > now.timeInMillis + 5_000 -> {             // still ahead today
          store.setNudgeArmed(kind, fire); fire
        }
        // The minute already passed. Fire now if exactly this minute was the
        // one armed, it hasn't shown today, and it is at most 30 min late.
        store.nudgeFired(kind) != store.today() &&
          store.nudgeArmed(kind) == fire &&
          now.timeInMillis - fire <= 30 * 60_000L -> {
          // The 3 s delay lets this run finish before the alarm is delivered. The armed stamp is
          // kept, so a second late run still matches it.
          now.timeInMillis + 3_000                       // deliver this run
        }
        else -> {                                        // stale → tomorrow
          // Storing tomorrow's time lets tomorrow's late-fire check match it exactly.
          val tmw = (cal.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 1) }.timeInMillis
          store.setNudgeArmed(kind, tmw)
          tmw
        }
      }
      val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      // This alarm is inexact and may be deferred in idle, which is why a late delivery is still
      // allowed.
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(ctx, index, kind))
    } catch (_: Exception) {}
  }

  private fun cancel(ctx: Context, index: Int, kind: String) {
    try {
      (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pending(ctx, index, kind))
    } catch (_: Exception) {}
  }

  /** Alarm fired. Post if the kind is still on, then always re-arm. */
  fun fire(ctx: Context, kind: String) {
    try {
      val store = EngineStore(ctx)
      // Returns inside `try` still run the `finally` block, so re-arming happens on every path.
      val cfg = store.config() ?: return
      val n = cfg.nudges
      if (n?.optBoolean(kind, false) != true) return
      // The day is stamped before `show`, so it counts as fired even when `show` posts nothing. A
      // late alarm then won't repeat it.
      store.setNudgeFired(kind)
      show(ctx, store, cfg, n, kind)
    } catch (_: Exception) {
    } finally {
      schedule(ctx)                                      // chain the next day
    }
  }

  private fun fill(t: String, vars: Map<String, String>): String {
    var s = t
    for ((k, v) in vars) s = s.replace("{$k}", v)
    return s
  }

  private fun show(ctx: Context, store: EngineStore, cfg: Config, n: JSONObject, kind: String) {
    val widget = try { JSONObject(store.widgetJson()) } catch (_: Exception) { JSONObject() }
    // A widget snapshot from another day counts as no focus today.
    val focusToday = if (widget.optString("date", "") == store.today()) widget.optInt("focusMinutes", 0) else 0
    // Forced to be at least 1.
    val goal = widget.optInt("goalMinutes", 60).coerceAtLeast(1)
    val streak = widget.optInt("streak", 0)
    val resistedToday = store.resistedToday()

    // Local guards: skip content that contradicts reality. Rest days suppress
    // the morning and streak prompts.
    var restToday = false
    val rest = n.optJSONArray("restDays")
    if (rest != null) for (i in 0 until rest.length()) if (rest.optString(i) == store.today()) { restToday = true; break }

    val vars = hashMapOf(
      "goal" to n.optString("goal", ""),
      "focus" to focusToday.toString(),
      "resisted" to resistedToday.toString(),
      "streak" to streak.toString(),
      "remaining" to (goal - focusToday).coerceAtLeast(0).toString(),
      "time" to run {
        // Only the bedtime clock is shown, in the device's short time format.
        val bed = n.optInt("bedMin", 1380).coerceIn(0, 1439)
        DateFormat.getTimeInstance(DateFormat.SHORT).format(
          Date(Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, bed / 60); set(Calendar.MINUTE, bed % 60)
          }.timeInMillis))
      })
    val due = when (kind) {
      "morning" -> !restToday                            // a rest day is not a "start today" prompt
      "winddown" -> true
      "evening" -> !(focusToday == 0 && resistedToday == 0) // nothing happened → no recap
      "streak" -> !restToday && streak > 0 && focusToday < goal // only at risk of losing it
      else -> true
    }
    if (!due) return

    val (titleKey, bodyKey) = when (kind) {
      "morning" -> "nudge_morning_title" to "nudge_morning_body"
      "winddown" -> "nudge_wind_title" to "nudge_wind_body"
      "streak" -> "nudge_streak_title" to "nudge_streak_body"
      else -> "nudge_evening_title" to "nudge_evening_body"
    }
    val title = cfg.str(titleKey, appLabel(ctx))
    val body = fill(cfg.str(bodyKey, ""), vars)
    // A blank or missing template means the kind posts nothing.
    if (body.isEmpty()) return

    // From API 33 notifications need a runtime grant; without it this returns silently.
    if (Build.VERSION.SDK_INT >= 33 &&
      ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return

    val nm = ctx.getSystemService(NotificationManager::class.java)
    if (Build.VERSION.SDK_INT >= 26)
      // Creating an existing channel id is harmless, so this runs on every post.
      nm.createNotificationChannel(NotificationChannel(CH, "Daily reminders", NotificationManager.IMPORTANCE_DEFAULT)
        .apply { description = "Your optional morning, wind-down, streak and recap reminders" })
    val open = Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    if (kind == "morning" || kind == "streak") open.action = "com.prirono.scrollock.START_FOCUS"
    val pi = PendingIntent.getActivity(ctx, KINDS.indexOf(kind) + 40, open,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val notif = (if (Build.VERSION.SDK_INT >= 26) Notification.Builder(ctx, CH) else Notification.Builder(ctx))
      .setSmallIcon(R.drawable.ic_stat_shield).setContentTitle(title).setContentText(body)
      .setStyle(Notification.BigTextStyle().bigText(body))
      .setCategory(Notification.CATEGORY_REMINDER).setAutoCancel(true).setContentIntent(pi).build()
    // One id per kind, so a repeat replaces that kind's earlier notification.
    nm.notify(1100 + KINDS.indexOf(kind), notif)
  }
}
