/*
 * Robolectric tests of the block screen in both of its hosts: [BlockActivity] launched from a
 * request's intent, and [BlockOverlay] added to the window manager. They check the texts shown and
 * re-binding to a newer request on the same view. They also check the buttons each kind of request
 * gets, what each button writes to [EngineStore] and where it leads, and that a timed block closes
 * itself. Every test first calls [noon], so time-based texts and day-keyed counts are stable.
 */
package com.prirono.scrollock

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.view.KeyEvent
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BlockScreenTest {
    private val shadowApp get() = shadowOf(app as Application)
    private val buttonTexts = setOf("Go home", "Open app", "Emergency break", "Continue", "Close")

    @Before
    fun setUp() {
        noon()
    }

    /**
     * By default the request is an ordinary schedule block labelled "Evening" with no end time.
     */
    private fun req(reason: String = "schedule", until: Long = 0L, strict: Boolean = false, mindful: Boolean = false,
                    test: Boolean = false) =
        BlockRequest("com.example.video", "Video", reason, "Evening", until, strict, mindful, test)

    /**
     * setup() runs the activity through create, start and resume, so the screen is built and
     * bound.
     */
    private fun launch(r: BlockRequest) = Robolectric.buildActivity(BlockActivity::class.java, r.toIntent(app)).setup()

    /**
     * The block screen's view is the first child of the activity's content frame.
     */
    private fun screenOf(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

    /**
     * True when the next started activity has only the HOME category, which means the user was
     * sent to the home screen.
     */
    private fun wentHome() = shadowApp.nextStartedActivity.categories == setOf(Intent.CATEGORY_HOME)

    @Test
    fun theBlockScreenShowsTheRequestReBindsForANewerOneAndLeadsHome() {
        val c = launch(req(until = now() + 3_600_000))
        val view = screenOf(c.get())
        assertEquals(listOf("Video", "Blocked by your schedule: Evening"), texts(view).take(2))
        assertTrue(texts(view)[2].startsWith("Until "))
        // A new intent to the running activity must re-bind the same view and not build a second
        // one; assertSame checks this.
        c.newIntent(BlockRequest("com.example.chat", "Chat", "limit", "", 0L, strict = false, mindful = false).toIntent(app))
        assertSame(view, screenOf(c.get()))
        assertEquals(listOf("Chat", "You have used today's time for this app"), texts(view).take(2))
        click(view, "Go home")
        // Go home on a real block records one resist, and then finishes the activity after leading
        // home.
        assertEquals(1, store().resistedToday())
        assertTrue(wentHome() && c.get().isFinishing)

        // Back on the block screen must also lead home and must not reveal the blocked app.
        @Suppress("DEPRECATION") launch(req()).get().onBackPressed()
        assertTrue(wentHome())
        click(screenOf(launch(req()).get()), "Open app")
        assertEquals(ComponentName(app, MainActivity::class.java), shadowApp.nextStartedActivity.component)
    }

    @Test
    fun theButtonsFollowTheKindOfBlockAndTheDaysBreaks() {
        // One break per day is allowed, so the first ordinary block offers Emergency break.
        store().setConfigJson("""{"settings":{"emergencyBreaksPerDay":1}}""")
        fun buttons(r: BlockRequest) = texts(screenOf(launch(r).get())).filter { it in buttonTexts }
        assertEquals(listOf("Go home", "Open app", "Emergency break"), buttons(req()))
        assertEquals(listOf("Go home", "Open app"), buttons(req(strict = true)))
        assertEquals(listOf("Go home", "Open app", "Continue"), buttons(req(mindful = true)))
        assertEquals(listOf("Go home", "Open app", "Close"), buttons(req(test = true)))
        store().startBreak(5)
        // After one break the day's allowance is used up (1 is not below 1), so the button
        // disappears.
        assertEquals(listOf("Go home", "Open app"), buttons(req()))
        // Leaving a preview is not a resist.
        click(screenOf(launch(req(test = true)).get()), "Go home")
        assertEquals(0, store().resistedToday())
    }

    @Test
    fun theScreenClosesWhenTheBlocksTimeIsOver() {
        // The block ends 90 s after launch. The ticker checks once a second, so the activity is
        // still open at 60 s and has closed by 91 s.
        val a = launch(req(until = now() + 90_000)).get()
        idleFor(60)
        assertFalse(a.isFinishing)
        idleFor(31)
        assertTrue(a.isFinishing)
    }

    @Test
    fun theOverlayLeadsHomeOnBackAndLeavesNothingShownWhenItFails() {
        val overlay = BlockOverlay(app, store())
        assertTrue(overlay.show(req()))
        val root = overlays().single()
        // A full press of the back key, down then up, is sent to the overlay's root view.
        root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(overlays().isEmpty() && !overlay.showing && wentHome())

        // A context with no window manager, which makes adding the overlay fail.
        val noWindows = object : ContextWrapper(app) {
            override fun getSystemService(name: String): Any? =
                if (name == Context.WINDOW_SERVICE) null else super.getSystemService(name)
        }
        val failing = BlockOverlay(noWindows, store())
        assertFalse(failing.show(req()))
        // A failed show must leave no window behind and must not report itself as showing any
        // package.
        assertTrue(overlays().isEmpty() && !failing.showing && failing.pkg == null)
    }
}
