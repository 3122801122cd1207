/*
 * Hosts a BlockScreen in a full-screen Activity shown over the lock screen, with transparent bars,
 * edge-to-edge content and drawing into the display cutout. Each launch intent, whether from
 * onCreate or onNewIntent, is parsed into a BlockRequest and passed to a single BlockScreen, which
 * is created on the first request and re-bound after that. Back, goHome and openApp all start
 * another activity and finish this one, so the user never drops back into the blocked app. The
 * companion's visible flag tracks resume and pause for readers outside the Activity.
 */
package com.prirono.scrollock

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

/**
 * The block screen thrown over a blocked app. One instance shows every request: the
 * screen re-binds when a newer block arrives.
 */
class BlockActivity : Activity(), BlockHost {
    private lateinit var store: EngineStore
    private var screen: BlockScreen? = null
    /**
     * Held as Any and cast back with as? in onDestroy; it is set only on API 33+, so it stays null
     * below that.
     */
    private var backCallback: Any? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before showRequest, because the BlockScreen built there takes this store.
        store = EngineStore(this)
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        // On API 27+ both the deprecated window flag and setShowWhenLocked are applied; older
        // versions rely on the flag alone.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
        }
        // Transparent system bars.
        window.statusBarColor = 0
        window.navigationBarColor = 0
        // Let the content extend into the display cutout.
        if (Build.VERSION.SDK_INT >= 28) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        // Go edge-to-edge so the screen draws under both system bars.
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false)
        } else {
            @Suppress("DEPRECATION")
            window.decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN,
            )
        }
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33+ back is routed through this callback; the deprecated onBackPressed
            // override covers older versions.
            val cb = OnBackInvokedCallback { goHome() }
            backCallback = cb
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                cb,
            )
        }
        showRequest(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so getIntent returns the newest request rather than the one
        // that first launched the Activity.
        setIntent(intent)
        showRequest(intent)
    }

    private fun showRequest(i: Intent) {
        val req = BlockRequest.from(i)
        // The screen is built once, from the first request; each later request reuses it through
        // show(req).
        val s = screen ?: BlockScreen(this, store, this, req).also { screen = it }
        s.show(req)
        // Content is set only while the view has no parent, so re-binding for a new request does
        // not set the same view again.
        if (s.view.parent == null) setContentView(s.view)
    }

    override fun onResume() {
        super.onResume()
        visible = true
    }

    override fun onPause() {
        visible = false
        super.onPause()
    }

    /**
     * Only finishes, without starting the home screen or another activity.
     */
    override fun close() = finish()

    override fun goHome() {
        startActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        finish()
    }

    override fun openApp() {
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    @Deprecated("Back always leads home, never back into the blocked app")
    override fun onBackPressed() = goHome()

    /**
     * The back callback is unregistered before the screen is destroyed and before super.onDestroy.
     */
    override fun onDestroy() {
        if (Build.VERSION.SDK_INT >= 33) {
            (backCallback as? OnBackInvokedCallback)?.let { onBackInvokedDispatcher.unregisterOnBackInvokedCallback(it) }
        }
        screen?.destroy()
        super.onDestroy()
    }

    companion object {
        /** Whether the block screen is currently resumed. */
        @Volatile
        var visible = false
    }
}
