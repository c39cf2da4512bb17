/*
 * Drives the reading overlay through its own on-screen controls, found by content description,
 * using AppHarness clicks, drags, simulated gravity and passing time on a 400 by 800 dp screen.
 * Each test starts the overlay with a long script, dismisses the tutorial card, and then checks
 * window layout params, stored preferences, toasts and the last event of a given type. params
 * reads the overlay window's layout params from the title's root view. rotation walks up from the
 * title to the OverlayRotatedHost and reads its content rotation.
 */
package com.daltabex.app.overlay

import android.graphics.Rect
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.WindowManager
import com.daltabex.app.AppHarness
import com.daltabex.app.ShadowServiceWorkerController
import com.getcapacitor.JSObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowToast

/** The overlay's own controls, settings panel, resize and hints, clicked and dragged. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class], qualifiers = "w400dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OverlayControlsTest {
    /**
     * One harness per test instance, since JUnit creates a new instance for each test.
     */
    private val h = AppHarness()

    private fun start(config: JSObject = JSObject()) {
        // The permission is granted first, because start without it answers permission-denied.
        h.setOverlayPermission(true)
        h.call(
            "DaltabexOverlay",
            "start",
            JSObject().put("script", JSObject().put("title", "Talk").put("content", OverlayPluginTest.LONG_TEXT))
                .put("config", config),
        )
        h.click("Got it")
    }

    /**
     * The !! fails the test when the title view is gone, as it is while collapsed.
     */
    private fun params() = h.findView("Script title")!!.rootView.layoutParams as WindowManager.LayoutParams

    /**
     * last throws when no event of that type was emitted, which fails the test.
     */
    private fun lastEvent(type: String) = h.events.last { it.getString("type") == type }

    private fun shown(description: String) = h.findView(description) != null

    /**
     * Starts at the title and follows parents up the tree. first throws if no OverlayRotatedHost
     * sits above it.
     */
    private fun rotation() = generateSequence(h.findView("Script title")) { it.parent as? View }
        .filterIsInstance<OverlayRotatedHost>().first().contentRotationDeg

    @Test
    fun controlBarAutoHidesAndAStaleTimerDoesNothing() {
        // A delay of 1 s hides the bar by the 1 100 ms wait.
        start(JSObject().put("controlsAutoHide", true).put("autoHideDelaySeconds", 1))
        assertTrue(shown("Faster"))
        h.passTime(1_100)
        assertFalse(shown("Faster"))
        assertFalse(lastEvent("controls-hidden").getBoolean("controlsVisible"))

        h.click("Show controls")
        h.passTime(600)
        // Tapping at 600 ms starts a new 1 s timer due at 1 600 ms. The timer from Show controls
        // falls due at 1 000 ms and must leave the bar up; the new timer hides it by 1 800 ms.
        h.click("Faster")
        h.passTime(600)
        assertTrue("the first timer is stale after the tap", shown("Faster"))
        h.passTime(600)
        assertFalse(shown("Faster"))
    }

    @Test
    fun controlsDriveTheReader() {
        start(JSObject().put("hideDuringPlayback", true))
        h.click("Faster")
        // One tap each takes scrollSpeed to 1.1 and fontSize to 46 from the values start used. The
        // doubles are compared within 0.001.
        assertEquals(1.1, lastEvent("config-changed").getJSObject("config")!!.getDouble("scrollSpeed"), 0.001)
        h.click("Larger")
        assertEquals(46.0, lastEvent("config-changed").getJSObject("config")!!.getDouble("fontSize"), 0.001)
        h.click("Play")
        assertTrue(lastEvent("playing").getBoolean("playing"))
        // hideDuringPlayback, set at start, removes the control bar once Play is tapped.
        assertFalse("hidden while playing", shown("Faster"))
        // Playback is stopped through the plugin before the lock is tried.
        h.call("DaltabexOverlay", "setPlaying", JSObject().put("playing", false))
        h.click("Lock")
        assertTrue(lastEvent("locked").getBoolean("locked"))
        h.click("Unlock overlay")
        assertFalse(lastEvent("unlocked").getBoolean("locked"))
        h.click("Hide overlay")
        assertTrue(shown("Show overlay"))
        h.click("Show overlay")
        assertTrue(shown("Script title"))
        h.click("Close")
        assertEquals("stopped", h.events.last().getString("type"))
    }

    @Test
    fun longPressMovesTheReaderAndStoresItsPlace() {
        start()
        // The expected place is taken before the drag: 30 left and 100 down from where the window
        // sits now.
        val moved = params().x - 30 to params().y + 100
        // The 500 ms hold before moving turns the press into a long press, which starts a move.
        h.drag("Script title", -30f, 100f, 500)
        assertEquals(moved, params().x to params().y)
        // The new x and y are also saved in OverlayPreferencesStore, and a later start reads them
        // back.
        assertEquals(moved, OverlayPreferencesStore(h.app).load().let { it.x to it.y })
        assertEquals(h.app.getString(com.daltabex.app.R.string.overlay_position_saved), ShadowToast.getTextOfLatestToast())
        assertEquals("moved", h.events.last().getString("type"))

        // A press lifted over a view that keeps its own touches ends there: no drag starts later.
        val title = h.findView("Script title")!!
        val root = title.rootView as OverlayMoveGestureRoot
        val at = Rect().also { title.getGlobalVisibleRect(it) }
        // Sends one touch event, at the title's on-screen centre, straight to the root, with the
        // current uptime as event time.
        fun touch(action: Int) =
            root.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at.exactCenterX(), at.exactCenterY(), 0))
        touch(MotionEvent.ACTION_DOWN)
        // Marking the title between down and up is what makes the up land on a view that keeps its
        // own touches. The 500 ms that follows would otherwise be long enough for a long press.
        OverlayMoveGestureRoot.markExcluded(title)
        touch(MotionEvent.ACTION_UP)
        h.passTime(500)
        assertFalse(root.isMoveDragging)
    }

    @Test
    fun autoTurnsWithTheDeviceAndPortraitModeDoesNot() {
        start()
        // Gravity along negative x turns the content to 270 degrees and reshapes the window to 240
        // by 560, narrower than the 320 width it has upright.
        h.gravity(-9.8f, 0f, 0.5f)
        assertEquals(270, rotation())
        assertEquals(240 to 560, params().width to params().height)
        h.gravity(0f, 0.5f, 9.8f)
        assertEquals("lying flat keeps the pose", 270, rotation())
        h.gravity(9.8f, 0f, 0.5f)
        assertEquals(90, rotation())
        h.gravity(0f, 9.8f, 0.5f)
        assertEquals(0 to 320, rotation() to params().width)
        assertEquals("orientation-changed", h.events.last().getString("type"))
        // The portrait orientation fixes the content at 0 degrees, so the tilt that gave 270 above
        // now leaves it upright.
        h.call("DaltabexOverlay", "update", JSObject().put("config", JSObject().put("overlayOrientation", "portrait")))
        h.gravity(-9.8f, 0f, 0.5f)
        assertEquals(0, rotation())
    }

    @Test
    fun overAnUpsideDownDisplayAutoTurnsTheContentBack() {
        // With the display itself at 180 degrees, upright gravity reads as upside down, so the
        // content turns 180. The left tilt then gives 270 + 180 = 450, that is 90, instead of 270.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180)
        start()
        h.gravity(0f, 9.8f, 0.5f)
        assertEquals(180, rotation())
        h.gravity(-9.8f, 0f, 0.5f)
        assertEquals(90, rotation())
    }

    @Test
    fun withAutoRotateOnATurnWaitsForTheWindowToSettle() {
        // Turning on the system auto-rotate setting makes the overlay hold a turn until the window
        // settles.
        Settings.System.putInt(h.app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        start()
        h.gravity(-9.8f, 0f, 0.5f)
        assertEquals("held while the display may rotate", 0, rotation())
        // Passing exactly WINDOW_SETTLE_MS is enough for the held turn to apply.
        h.passTime(OverlayOrientationResolver.WINDOW_SETTLE_MS)
        assertEquals(270, rotation())
    }

    @Test
    fun settingsPanelAppliesEachChangeAndRelaunchesForANewReveal() {
        start()
        h.click("Settings")
        // The settings panel opens as a second overlay window beside the reader.
        assertEquals(2, h.overlayWindows().size)
        h.click("Text contrast")
        assertEquals("light", lastEvent("config-changed").getJSObject("config")!!.getString("textContrast"))
        // Text contrast applies at once; the relaunch button only appears after a change such as
        // the reveal style.
        assertFalse(shown("Apply and relaunch overlay"))
        h.click("Change controls reveal")
        h.click("Apply and relaunch overlay")
        assertEquals("fade", lastEvent("config-changed").getJSObject("config")!!.getString("autoHideReveal"))
        assertNotNull(lastEvent("relaunched"))

        val y = (h.findView("Drag settings panel")!!.rootView.layoutParams as WindowManager.LayoutParams).y
        // Dragging the panel's handle 50 up stores its new y for the portrait pose in
        // OverlayQuickControlsPreferences, 50 less than the y read before.
        h.drag("Drag settings panel", 0f, -50f, 0)
        assertEquals(y - 50, OverlayQuickControlsPreferences(h.app).loadPosition(OverlayPhysicalPose.PORTRAIT)!!.y)

        h.click("Reset settings to defaults")
        // The confirm step's Reset is what resets, taking textContrast back from light to auto.
        h.click("Reset")
        assertEquals("auto", lastEvent("config-changed").getJSObject("config")!!.getString("textContrast"))
        h.click("Close settings")
        assertEquals(1, h.overlayWindows().size)
        h.click("Settings")
        // Stopping from the panel also asks for confirmation before the stopped event.
        h.click("Stop overlay")
        h.click("Stop")
        assertEquals("stopped", h.events.last().getString("type"))
    }

    @Test
    fun windowSizeStepsAndEdgeDragsAreClampedAndStored() {
        start()
        val before = params().width
        h.click("Settings")
        h.click("Larger window")
        // Larger window grows the width by about 10 percent, compared within 1 because width is a
        // whole number.
        assertEquals((before * 1.1).toFloat(), params().width.toFloat(), 1f)
        h.click("Close settings")

        // A drag of -1 000 on the resize handle would make the window far wider, but the width
        // stops at 400. That width and the window's x are then stored.
        h.drag("Resize", -1_000f, 0f, 0)
        assertEquals("no wider than the screen", 400, params().width)
        val stored = OverlayPreferencesStore(h.app).load()
        assertEquals(400 to params().x, stored.widthDp to stored.x)
        assertEquals("resized", h.events.last().getString("type"))
    }

    @Test
    fun hintsShowOnceAndTheEdgeControlUnlocks() {
        start()
        // The first collapse shows the hidden hint as a toast.
        h.call("DaltabexOverlay", "collapse")
        assertEquals(h.app.getString(com.daltabex.app.R.string.overlay_hint_hidden), ShadowToast.getTextOfLatestToast())
        h.click("Show overlay")
        h.click("Lock")
        assertEquals(h.app.getString(com.daltabex.app.R.string.overlay_hint_lock), ShadowToast.getTextOfLatestToast())
        h.click("Unlock overlay")
        // Unlocking from the edge control clears FLAG_NOT_TOUCHABLE and takes that control away.
        assertEquals(0, params().flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        assertNull(h.findView("Unlock overlay"))
        // With the lock hint already seen, a second lock shows the plain lock toast instead.
        h.click("Lock")
        assertEquals(h.app.getString(com.daltabex.app.R.string.overlay_lock_toast), ShadowToast.getTextOfLatestToast())
        assertTrue(OverlayPreferencesStore(h.app).isHiddenHintSeen())
    }
}
