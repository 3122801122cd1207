/*
 * Handles broadcasts by action: the watchdog and nudge actions are handed straight to Watchdog and
 * Nudges. Any other action, given a stored config, starts the engine service and schedules the
 * watchdog when a rule applies or any app is selected, then schedules nudges. The whole body is
 * wrapped so that no exception escapes onReceive.
 */
package com.prirono.scrollock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
        if (intent.action == "com.prirono.scrollock.WATCHDOG") {
            Watchdog.onAlarm(context)
            return
        }
        if (intent.action == "com.prirono.scrollock.NUDGE") {
            Nudges.fire(context, intent.getStringExtra("kind").orEmpty())
            return
        }
        val store = EngineStore(context)
        // With no stored config the receiver returns here, so neither the engine nor the nudges
        // are scheduled.
        val c = store.config() ?: return
        val now = System.currentTimeMillis()
        if (c.hasAnyRule(now) || c.selected.isNotEmpty()) {
            try {
                EngineService.start(context)
            } catch (e: Exception) {
                // The engine could not start: record it and tell the user.
                store.setServiceStartFailed(now)
                Watchdog.notifyStopped(context, c, store)
            }
            // The watchdog is scheduled even when the engine start has just failed.
            Watchdog.schedule(context)
        }
        // Nudges are scheduled whenever a config exists, even with no rules and no selected apps.
        Nudges.schedule(context)
        } catch (e: Exception) {
            // Never let the receiver crash.
        }
    }
}
