package com.prirono.scrollock

import android.content.Context
import android.content.Intent

/**
 * Apps the engine must never block: settings, system UI, telephony and emergency,
 * installers and permission screens, Play services, keyboards, setup, this app,
 * and every installed launcher and dialer.
 */
object ProtectedApps {
    /**
     * Exact package names; a renamed or vendor-specific package is not covered here unless one of
     * the intent queries below finds it.
     */
    private val fixed = setOf(
        "com.android.settings", "com.android.systemui",
        // Dialers / telephony
        "com.android.phone", "com.android.emergency",
        "com.android.dialer", "com.google.android.dialer", "com.samsung.android.dialer",
        "com.android.server.telecom", "com.android.packageinstaller", "com.google.android.packageinstaller",
        "com.google.android.permissioncontroller", "com.android.permissioncontroller",
        "com.google.android.gms", "com.google.android.inputmethod.latin", "com.android.inputmethod.latin",
        "com.google.android.setupwizard", "com.android.settings.intelligence", "android"
    )

    fun resolve(ctx: Context): Set<String> {
        val pm = ctx.packageManager
        val out = HashSet<String>(fixed)
        // This app is always protected, so its own screens can never be blocked.
        out.add(ctx.packageName)
        // Every installed launcher and dialer.
        try {
            pm.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0
            ).forEach { out.add(it.activityInfo.packageName) }
            pm.queryIntentActivities(Intent(Intent.ACTION_DIAL), 0).forEach {
                out.add(it.activityInfo.packageName)
            }
        } catch (_: Exception) {}
        return out
    }
}
