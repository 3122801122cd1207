package com.prirono.scrollock

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * OEM reliability helpers: Xiaomi/MIUI, Oppo/ColorOS, OnePlus, Vivo/OriginOS,
 * Huawei, Samsung, Transsion (Tecno/Infinix/itel), Asus, Nokia/HMD. We
 * deep-link the user to each OEM's vendor screens for autostart, popup and
 * battery settings.
 *
 * Many OEM toggles can only be flipped by the user inside the vendor app, so
 * these steps only OPEN the screen; they never change anything themselves.
 */
object OemSettings {

  /** Individually dismissible guide steps. */
  val ALL_STEPS = listOf("autostart", "popup", "battery")

  /** "xiaomi" | "oppo" | "oneplus" | "vivo" | "huawei" | "samsung" | "transsion" | "asus" | "nokia" | "other". */
  fun family(): String {
    // Manufacturer and brand are joined so a sub-brand in either field matches. The first matching
    // branch wins, so text containing both "oppo" and "oneplus" is classed as oppo.
    val m = (Build.MANUFACTURER + " " + Build.BRAND).lowercase()
    return when {
      "xiaomi" in m || "redmi" in m || "poco" in m -> "xiaomi"
      "oppo" in m || "realme" in m -> "oppo"
      "oneplus" in m -> "oneplus"
      "vivo" in m || "iqoo" in m -> "vivo"
      "huawei" in m || "honor" in m -> "huawei"
      "samsung" in m -> "samsung"
      "tecno" in m || "infinix" in m || "itel" in m || "transsion" in m -> "transsion"
      "asus" in m -> "asus"
      "hmd" in m || "nokia" in m -> "nokia"
      else -> "other"
    }
  }

  /** Which guide steps are relevant on THIS device (on any family without a
   *  specific map, nothing OEM-specific is shown at all). */
  fun stepsForDevice(): List<String> = when (family()) {
    "xiaomi" -> listOf("autostart", "popup", "battery")
    "vivo" -> listOf("autostart", "popup", "battery")
    "oneplus", "oppo" -> listOf("autostart", "battery")
    "huawei", "asus", "nokia", "transsion" -> listOf("autostart", "battery")
    "samsung" -> listOf("battery")
    else -> emptyList()
  }

  /**
   * An explicit component throws if that package or class is absent on the device. `open` catches
   * this and moves on.
   */
  private fun comp(pkg: String, cls: String) = Intent().setComponent(ComponentName(pkg, cls))

  /** Candidate intents per family+step, tried in order. */
  private fun candidates(ctx: Context, step: String): List<Intent> {
    // The app's own package name is passed as an extra under each vendor's key.
    val pkg = ctx.packageName
    // Keyed on the family and step together. Any unlisted pair, including every "other" device,
    // gets an empty list.
    return when (family() to step) {
      // ── Xiaomi / MIUI / HyperOS ──
      "xiaomi" to "autostart" -> listOf(
        comp("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
      "xiaomi" to "popup" -> listOf(
        comp("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
          .setAction("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", pkg),
        comp("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity")
          .setAction("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", pkg))
      "xiaomi" to "battery" -> listOf(
        comp("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
          .putExtra("package_name", pkg).putExtra("package_label", appLabel(ctx)))

      // ── Oppo / ColorOS / OnePlus ──
      "oppo" to "autostart", "oneplus" to "autostart" -> listOf(
        comp("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        comp("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
        comp("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
        comp("com.oplus.battery", "com.oplus.startupapp.view.StartupAppListActivity"),
        comp("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"))
      "oppo" to "battery", "oneplus" to "battery" -> listOf(
        comp("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"),
        comp("com.oplus.battery", "com.oplus.powermanager.fuelgauge.PowerUsageModelActivity"),
        comp("com.coloros.safecenter", "com.coloros.safecenter.permission.floatwindow.FloatWindowListActivity"))

      // ── Vivo / OriginOS / FuntouchOS ──
      "vivo" to "autostart" -> listOf(
        comp("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        comp("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
        comp("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"))
      "vivo" to "popup" -> listOf(
        comp("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity"),
        comp("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity")
          .putExtra("packagename", pkg))
      "vivo" to "battery" -> listOf(
        comp("com.iqoo.powersaving", "com.iqoo.powersaving.PowerSavingManagerActivity"),
        comp("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity"))

      // ── Huawei / EMUI / HarmonyOS ──
      "huawei" to "autostart" -> listOf(
        comp("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        comp("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"))
      "huawei" to "battery" -> listOf(
        comp("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"))

      // ── Samsung / One UI ──
      "samsung" to "battery" -> listOf(
        comp("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"),
        comp("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
        comp("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.battery.BatteryActivity"))

      // ── Transsion: Tecno / Infinix / itel ──
      "transsion" to "autostart" -> listOf(
        comp("com.transsion.phonemaster", "com.cyin.himgr.autostart.AutoStartActivity"),
        comp("com.itel.autostart", "com.itel.autostart.AutoStartActivity"),
        comp("com.transsion.phonemanager", "com.transsion.phonemanager.autostart.AutoStartActivity"))
      "transsion" to "battery" -> listOf(
        comp("com.transsion.phonemaster", "com.cyin.himgr.powermanager.PowerManagerActivity"))

      // ── Asus / ZenFone ROG ──
      "asus" to "autostart" -> listOf(
        comp("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"),
        comp("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity"))
      "asus" to "battery" -> listOf(
        comp("com.asus.mobilemanager", "com.asus.mobilemanager.powersaver.PowerSaverSettings"))

      // ── Nokia / HMD ──
      "nokia" to "autostart", "nokia" to "battery" -> listOf(
        comp("com.evenwell.powersaving.g3", "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity"))

      else -> emptyList()
    }
  }

  /** Try the family's vendor screens in order.
   *  Returns true if something opened. */
  fun open(ctx: Context, step: String): Boolean {
    for (i in candidates(ctx, step)) {
      // NEW_TASK lets this start from a non-Activity context. The first candidate that starts ends
      // the search; activity-not-found and permission errors fall through to the next.
      try { ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return true }
      catch (_: Exception) {}
    }
    // This is reached when nothing launched, including when the candidate list is empty.
    return false
  }
}
