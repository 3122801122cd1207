/*
 * Shows the same BlockScreen as BlockActivity, but inside a full-screen, opaque overlay window
 * added through WindowManager from a service context. show either re-binds the screen already on
 * display or builds a themed screen, wraps it in a key-catching FrameLayout and adds that as an
 * overlay window. The container and screen fields are set together only after the window is added,
 * and hide clears both, so showing is true exactly while the overlay is attached. Every BlockHost
 * action first hides the overlay and then, for home or the app, starts an activity, ignoring
 * launch failures.
 */
package com.prirono.scrollock

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout

/**
 * The same [BlockScreen] as the Activity, hosted in a fullscreen WindowManager view
 * added from a service context instead.
 */
class BlockOverlay(private val svc: Context, private val store: EngineStore) : BlockHost {

    /**
     * Non-null only while the root view is attached to the WindowManager; showing is derived from
     * it.
     */
    private var container: FrameLayout? = null
    private var screen: BlockScreen? = null

    val showing: Boolean get() = container != null
    val pkg: String? get() = screen?.pkg

    /**
     * Taken from the latest request passed to show, even when that call fails to add the view.
     */
    var isTest: Boolean = false
        private set

    /** Returns false when the view could not be added. */
    fun show(req: BlockRequest): Boolean {
        isTest = req.test
        val s = screen
        // Both fields set means the overlay is already up, so the existing screen is re-bound in
        // place and no new window is added.
        if (s != null && container != null) {
            s.show(req)
            return true
        }
        return try {
            // Theme the service context so the screen's widgets render themed.
            val ctx = ContextThemeWrapper(svc, android.R.style.Theme_DeviceDefault_NoActionBar)
            val screen = BlockScreen(ctx, store, this, req, fromOverlay = true).also { it.show(req) }
            // The root must be focusable to receive key events, which lets KeyCatcher see the back
            // key.
            val root = KeyCatcher(ctx) { goHome() }.apply {
                isFocusableInTouchMode = true
                addView(screen.view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
            @Suppress("DEPRECATION")
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
            // No FLAG_NOT_FOCUSABLE is set, so the window can take key focus; LAYOUT_IN_SCREEN
            // with LAYOUT_NO_LIMITS lets it lay out across the whole display.
            val lp = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.OPAQUE,
            ).apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
            }
            val wm = svc.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.addView(root, lp)
            // Focus is requested only after addView, once the root is attached.
            root.requestFocus()
            // Assigned only after addView returns, so if any earlier step throws, showing stays
            // false.
            container = root
            this.screen = screen
            true
        } catch (t: Throwable) {
            // Leave nothing half-shown.
            hide()
            false
        }
    }

    fun hide() {
        // The field is cleared before removal, so showing is false even if removeView throws; that
        // exception is swallowed.
        val c = container; container = null
        if (c != null) try {
            (svc.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(c)
        } catch (e: Exception) {
        }
        screen?.destroy()
        screen = null
    }

    override fun close() = hide()

    override fun goHome() {
        // The overlay is removed before home is launched; a failed launch is ignored, leaving the
        // overlay hidden.
        hide()
        try {
            svc.startActivity(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (e: Exception) {
        }
    }

    override fun openApp() {
        hide()
        try { svc.startActivity(Intent(svc, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e: Exception) { }
    }

    /** Back must always leave the block, never fall through to the app underneath. */
    private class KeyCatcher(ctx: Context, val onBack: () -> Unit) : FrameLayout(ctx) {
        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            // Back is consumed on both down and up, but onBack runs only on ACTION_UP, so one
            // press fires it once; other keys dispatch normally.
            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_UP) onBack()
                return true
            }
            return super.dispatchKeyEvent(event)
        }
    }
}
