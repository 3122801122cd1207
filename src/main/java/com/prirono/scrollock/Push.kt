package com.prirono.scrollock

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

/**
 * Tips and news notifications on their own channel. Tapping one opens the main
 * screen, passing an optional route in [EXTRA_ROUTE].
 */
object Push {
    const val CHANNEL = "news"
    const val EXTRA_ROUTE = "route"

    fun ensureChannel(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(CHANNEL, "Tips and news", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Occasional tips, offers and app news. Turn off in the app settings."
        }
        nm.createNotificationChannel(ch)
    }

    fun show(ctx: Context, title: String, body: String, route: String) {
        // Without the permission on API 33+, nothing is posted and no channel is created.
        if (Build.VERSION.SDK_INT >= 33 && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) return
        ensureChannel(ctx)
        val open = Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // An empty route adds no extra, so the main screen opens without a route.
        if (route.isNotEmpty()) open.putExtra(EXTRA_ROUTE, route)
        // Example: a clock ending in 12345 gives request code 14345 and notification id 15345.
        // Separate request codes keep each shown notification's route extra from being overwritten
        // by FLAG_UPDATE_CURRENT.
        val id = (System.currentTimeMillis() % 100000).toInt()
        val pi = PendingIntent.getActivity(ctx, id + 2000, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(ctx, CHANNEL) else Notification.Builder(ctx)
        val n = b.setSmallIcon(R.drawable.ic_stat_shield).setColor(0xFF0B7A71.toInt())
            .setContentTitle(title).setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true).setContentIntent(pi).build()
        ctx.getSystemService(NotificationManager::class.java).notify(id + 3000, n)
    }
}
