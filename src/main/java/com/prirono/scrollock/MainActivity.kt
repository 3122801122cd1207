/*
 * Shows the main screen as one scrolling column built in code, with no layout file. The top shows
 * the status lines, followed by buttons for the usage-access, overlay and device-specific
 * settings. Two text fields show the saved config and progress JSON, and a Save button validates
 * both before writing them to [EngineStore]. After saving, a broadcast to [BootReceiver] re-runs
 * its start-up work. The preview button starts [EngineService] with a test request for this app.
 * [onResume] rebuilds the status every time, so returning from a settings screen shows the new
 * state.
 */
package com.prirono.scrollock

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.text.DateFormat
import java.util.Date
import org.json.JSONObject

/**
 * The main screen: what is switched on, the vendor guide, the rules and today's progress, and a
 * preview of the block screen.
 */
class MainActivity : Activity() {
    private lateinit var store: EngineStore
    private lateinit var status: TextView
    private lateinit var rules: EditText
    private lateinit var progress: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = EngineStore(this)
        Push.ensureChannel(this)
        // From API 33 posting notifications is a runtime permission, so it is requested here when
        // it has not been granted.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)

        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        status = TextView(this)
        col.addView(status)
        col.addView(button("Usage access settings") { startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)) })
        col.addView(button("Draw over apps settings") {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        })
        for (step in OemSettings.stepsForDevice()) col.addView(button("Vendor setting: $step") {
            // [OemSettings.open] returns false when the step's screen cannot be opened, and the
            // user is then told so.
            if (!OemSettings.open(this, step)) Toast.makeText(this, "This setting could not be opened", Toast.LENGTH_SHORT).show()
        })
        col.addView(TextView(this).apply { text = "Rules (config JSON)" })
        rules = field(store.configJson())
        col.addView(rules)
        col.addView(TextView(this).apply { text = "Today's progress (date, focusMinutes, goalMinutes, streak)" })
        progress = field(store.widgetJson())
        col.addView(progress)
        col.addView(button("Save") { save() })
        col.addView(button("Preview block screen") {
            // The test flag makes this a preview: the engine leaves it up until its own Close or
            // Go home, and leaving it does not count as a resist.
            EngineService.start(this, BlockRequest(packageName, appLabel(this), "", "", 0L,
                strict = false, mindful = false, test = true))
        })
        setContentView(ScrollView(this).apply { addView(col) })
    }

    override fun onResume() {
        super.onResume()
        val overlays = Settings.canDrawOverlays(this)
        // The engine writes a heartbeat every second, so a heartbeat older than 30 s means
        // protection is treated as off.
        val running = System.currentTimeMillis() - store.lastHeartbeat() < 30_000
        val failed = store.serviceStartFailed()
        status.text = listOf(
            "Usage access: " + onOff(UsageTracker(this).hasAccess()),
            "Draw over apps: " + onOff(overlays),
            "Protection: " + onOff(running),
        ).joinToString("\n") +
            if (failed > 0) "\nLast refused start: " + DateFormat.getDateTimeInstance().format(Date(failed)) else ""
    }

    /** Saves both fields when each holds a JSON object (progress may be empty), then re-arms. */
    private fun save() {
        val cfg = rules.text.toString().trim()
        val widget = progress.text.toString().trim()
        // Nothing is saved unless both fields pass. The error is shown on the field that failed,
        // and the rules are checked first.
        if (!isJsonObject(cfg)) {
            rules.error = "Not a JSON object"
            return
        }
        if (widget.isNotEmpty() && !isJsonObject(widget)) {
            progress.error = "Not a JSON object"
            return
        }
        store.setConfigJson(cfg)
        // An empty progress field is saved as empty text.
        store.setWidgetJson(widget)
        // What BootReceiver does after boot: start the engine, arm the watchdog, re-arm reminders.
        sendBroadcast(Intent(this, BootReceiver::class.java))
        Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show()
    }

    private fun isJsonObject(s: String) = try { JSONObject(s); true } catch (_: Exception) { false }

    private fun onOff(on: Boolean) = if (on) "on" else "off"

    private fun field(value: String) = EditText(this).apply {
        // The multi-line flag lets the JSON span several lines, and minLines keeps the field at
        // least four lines tall.
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        minLines = 4
        setText(value)
    }

    private fun button(label: String, onClick: (View) -> Unit) =
        Button(this).apply { text = label; setOnClickListener(onClick) }
}
