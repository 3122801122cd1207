/*
 * Builds one full-screen block view and re-binds it to each block request it is given. The view,
 * its labels and its buttons are created once in the constructor. [show] copies the request and a
 * fresh config into them, then decides which buttons are visible. Button handlers write to
 * [EngineStore] (resists, breaks, let-be times) and then hand control to [BlockHost] to go home,
 * open the app or close. While a request has an end time, a one-second ticker refreshes the
 * "until" line and closes the host once that time passes.
 */
package com.prirono.scrollock

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.text.DateFormat
import java.util.Date

/**
 * The block screen that both [BlockActivity] and [BlockOverlay] show: one opaque view, built once
 * and re-bound by [show] for every newer request.
 */
class BlockScreen(
    private val ctx: Context,
    private val store: EngineStore,
    private val host: BlockHost,
    private var req: BlockRequest,
    @Suppress("UNUSED_PARAMETER") fromOverlay: Boolean = false,
) {
    /** The config as it was when the request shown now arrived. */
    private var cfg: Config? = null
    private val title = text(26f)
    private val reason = text(18f)
    private val untilLine = text(16f)
    /**
     * A preview (test request) leaves the resist count alone, so only a real block left with Go
     * home counts as resisted.
     */
    private val goHome = button { if (!req.test) store.addResisted(); host.goHome() }
    private val openApp = button { host.openApp() }
    private val emergency = button {
        // The break length comes from the config read in [show], with 5 minutes when there is
        // none; the break itself is recorded by [EngineStore.startBreak].
        store.startBreak(cfg?.breakMinutes ?: 5)
        host.close()
    }
    private val proceed = button {
        val minutes = cfg?.overrideMinutes ?: 5
        // Lets the mindful pause leave this app alone until now plus the override minutes, for
        // example 5 minutes is now + 300,000 ms; the engine does not pause the app again before
        // that instant.
        store.setLetBeUntil(req.pkg, System.currentTimeMillis() + minutes * 60_000L)
        host.close()
    }
    private val close = button { host.close() }

    val view: View = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.rgb(0x12, 0x1B, 0x26))
        setPadding(48, 48, 48, 48)
        // The child order is fixed, and the tests read texts in this order: title, reason and
        // "until" come first, then the buttons.
        for (v in listOf(title, reason, untilLine, goHome, openApp, emergency, proceed, close)) addView(v)
    }

    /**
     * Follows the request most recently given to [show], so it changes when the screen is
     * re-bound.
     */
    val pkg: String get() = req.pkg

    /** Keeps "until when" current, and closes the screen once that time has passed. */
    private val ticker = object : Runnable {
        override fun run() {
            // Once the block's end time has passed, the screen closes itself instead of counting
            // down further.
            if (System.currentTimeMillis() >= req.until) return host.close()
            untilLine.text = untilText()
            // Runs only while the view is attached to a window.
            view.postDelayed(this, 1000L)
        }
    }

    /**
     * Re-binds everything from [req] and reads the config again, so button labels and the break
     * length follow the config as it is when the request arrives. The ticker is removed before it
     * may be posted again, so repeated calls never leave two ticker chains running.
     */
    fun show(req: BlockRequest) {
        this.req = req
        cfg = store.config()
        title.text = req.label
        reason.text = reasonText()
        untilLine.text = untilText()
        untilLine.visibility = shownIf(req.until > 0L)
        goHome.text = cfg.str("btn_home", "Go home")
        openApp.text = cfg.str("btn_open_app", "Open app")
        emergency.text = cfg.str("btn_break", "Emergency break")
        proceed.text = cfg.str("btn_continue", "Continue")
        close.text = cfg.str("btn_close", "Close")
        // With no config the allowance counts as 0, so the break button stays hidden.
        val breaksLeft = store.breaksToday() < (cfg?.breaksPerDay ?: 0)
        // Emergency break appears only on an ordinary block that still has breaks left today.
        // Continue appears only on a mindful pause, and Close only on a preview.
        emergency.visibility = shownIf(!req.strict && !req.mindful && !req.test && breaksLeft)
        proceed.visibility = shownIf(req.mindful)
        close.visibility = shownIf(req.test)
        view.removeCallbacks(ticker)
        // A request with until 0 has no end time, so it gets no ticker and no "until" line.
        if (req.until > 0L) view.postDelayed(ticker, 1000L)
    }

    fun destroy() {
        view.removeCallbacks(ticker)
    }

    /**
     * Looks a text up in the config, and uses the built-in English text when no config is loaded.
     */
    private fun Config?.str(key: String, fallback: String) = this?.str(key, fallback) ?: fallback

    private fun reasonText(): String {
        // A mindful pause always uses its own text, whatever the request's reason is.
        if (req.mindful) return cfg.str("reason_mindful", "Take a breath. Do you really want to open this now?")
        val line = when (req.reason) {
            "schedule" -> cfg.str("reason_schedule", "Blocked by your schedule")
            "session" -> cfg.str("reason_session", "Blocked during your focus session")
            "limit" -> cfg.str("reason_limit", "You have used today's time for this app")
            "opens" -> cfg.str("reason_opens", "You have opened this app as often as you allowed today")
            "group" -> cfg.str("reason_group", "You have used today's shared time for your apps")
            else -> cfg.str("reason_blocked", "This app is blocked")
        }
        // The schedule's name or the session's intention.
        return if (req.reasonLabel.isEmpty()) line else "$line: ${req.reasonLabel}"
    }

    private fun untilText(): String {
        // The whole minutes left are rounded down, floored at 0 and then increased by one, so the
        // count never reads 0 while the screen is up: 90 s left gives 1 + 1 = 2 min, and 20 s
        // gives 0 + 1 = 1 min.
        val left = ((req.until - System.currentTimeMillis()) / 60_000L).coerceAtLeast(0L) + 1
        val at = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(req.until))
        return "${cfg.str("until", "Until")} $at ($left min)"
    }

    /**
     * GONE rather than INVISIBLE, so hidden buttons take up no space in the column.
     */
    private fun shownIf(on: Boolean) = if (on) View.VISIBLE else View.GONE

    private fun text(size: Float) = TextView(ctx).apply {
        textSize = size
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        setPadding(0, 16, 0, 16)
    }

    private fun button(onClick: () -> Unit) = Button(ctx).apply { setOnClickListener { onClick() } }
}
