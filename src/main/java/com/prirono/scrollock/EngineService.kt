/*
 * Runs as a foreground service that re-checks the front app once a second and shows or hides the
 * block screen. [onStartCommand] starts the single main-thread loop. Each [tick] writes a
 * heartbeat, reloads the config, asks [UsageTracker] for the front app and today's minutes, counts
 * opens in [EngineStore] and asks [Config.statusFor] for a verdict. [show] prefers [BlockOverlay]
 * and falls back to starting [BlockActivity]. The fields lastFront and pausing carry state between
 * ticks: they detect when an app arrives in front and keep a mindful pause up while its app stays
 * there. With no rules left, the service cancels the watchdog and stops itself.
 */
package com.prirono.scrollock

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings

/**
 * The protection engine: a foreground service that, once a second, asks [UsageTracker] which app
 * is in front and shows the block screen as [Config.statusFor] decides.
 */
class EngineService : Service() {
    private lateinit var store: EngineStore
    private lateinit var tracker: UsageTracker
    private lateinit var overlay: BlockOverlay
    private lateinit var protectedApps: Set<String>
    private val handler = Handler(Looper.getMainLooper())
    private val loop = object : Runnable {
        override fun run() {
            tick()
            handler.postDelayed(this, TICK_MS)
        }
    }
    /**
     * The front app seen on the previous tick. An app counts as arriving only when it differs from
     * this value.
     */
    private var lastFront: String? = null
    /** The app whose mindful pause is showing; its pause stays while it is in front. */
    private var pausing: String? = null

    override fun onCreate() {
        super.onCreate()
        store = EngineStore(this)
        tracker = UsageTracker(this)
        overlay = BlockOverlay(this, store)
        protectedApps = ProtectedApps.resolve(this)
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26, so older versions build the notification
        // without one.
        if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Protection", NotificationManager.IMPORTANCE_LOW))
        val n = (if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, CHANNEL)
            else @Suppress("DEPRECATION") Notification.Builder(this))
            .setSmallIcon(R.drawable.ic_stat_shield).setContentTitle(appLabel(this))
            .setContentText("Protection is on").setOngoing(true).build()
        // A service started with startForegroundService must call startForeground soon afterwards,
        // so the call is made here in onCreate. From API 34 it also has to name a foreground
        // service type.
        if (Build.VERSION.SDK_INT >= 34) startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else startForeground(NOTIF_ID, n)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Running again: a later stop is told again.
        store.clearWarned("svc_stopped")
        // A preview arrives as a block request's extras on the service intent.
        if (intent?.hasExtra("pkg") == true) show(BlockRequest.from(intent))
        // Removing the loop before posting it means a repeated start restarts the loop instead of
        // running a second one.
        handler.removeCallbacks(loop)
        handler.post(loop)
        // START_STICKY asks the system to recreate the service after it kills the process.
        return START_STICKY
    }

    private fun tick() {
        val now = System.currentTimeMillis()
        // The main screen shows protection as on while this heartbeat is less than 30 s old, and
        // the watchdog restarts an engine whose heartbeat is stale.
        store.setHeartbeat(now)
        val cfg = store.config()
        // A config counts as inactive when it is missing, or when it has no rule active now and no
        // selected apps.
        if (cfg == null || !(cfg.hasAnyRule(now) || cfg.selected.isNotEmpty())) {
            // A preview stays until its own buttons close it.
            if (overlay.showing && overlay.isTest) return
            Watchdog.cancel(this)
            stopSelf()
            return
        }
        val front = tracker.foreground(now)
        val arrived = front != lastFront
        lastFront = front
        // No front app, or a protected one such as Settings or this app, is never blocked.
        if (front == null || front in protectedApps) return unblock(front)
        // An open is counted only when a selected app arrives, not on every tick it stays in
        // front.
        if (arrived && front in cfg.selected) store.addOpen(front)
        // The open in progress is not held against itself: the cap blocks the open after the last
        // one allowed.
        val opens = store.opensToday().let { it + (front to (it[front] ?: 1) - 1) }
        val used = tracker.usedMinutesToday(now, cfg.selected)
        val st = cfg.statusFor(front, now, used, store.breakUntil(), opens)
        val label = cfg.labels[front] ?: front
        if (st.blocked) {
            pausing = null
            show(BlockRequest(front, label, st.reason, st.label, st.untilMs, st.strict, mindful = false))
        } else if (front in cfg.mindful && arrived && now >= store.letBeUntil(front)) {
            pausing = front
            show(BlockRequest(front, label, "mindful", "", 0L, strict = false, mindful = true))
        } else unblock(front)
    }

    private fun unblock(front: String?) {
        // While the paused app stays in front its pause remains, even though the tick after its
        // arrival finds it not blocked.
        if (front != null && front == pausing) return
        pausing = null
        // A preview overlay is left up, because only its own buttons close it.
        if (overlay.showing && !overlay.isTest) overlay.hide()
    }

    private fun show(req: BlockRequest) {
        // The overlay already shows this app: it is not shown again.
        if (overlay.showing && overlay.pkg == req.pkg) return
        // When the overlay cannot be drawn, because permission is missing or show fails, the
        // activity is started instead, unless it is already visible.
        if (Settings.canDrawOverlays(this) && overlay.show(req)) return
        if (!BlockActivity.visible) startActivity(req.toIntent(this))
    }

    override fun onDestroy() {
        handler.removeCallbacks(loop)
        overlay.hide()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "engine"
        private const val NOTIF_ID = 1001
        private const val TICK_MS = 1000L

        /** Starts the engine, with [req] shown at once when given. */
        fun start(ctx: Context, req: BlockRequest? = null) {
            val i = Intent(ctx, EngineService::class.java)
            // Copies the request's intent extras onto the service intent, which is where
            // [onStartCommand] looks for them.
            if (req != null) i.putExtras(req.toIntent(ctx))
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i) else ctx.startService(i)
        }
    }
}
