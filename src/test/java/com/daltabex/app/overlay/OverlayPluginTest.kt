/*
 * Calls the DaltabexOverlay plugin methods through AppHarness and checks the answers, the overlay
 * windows and views, the service's isSessionActive flag, the notification and its actions, and the
 * events the plugin emits. start grants the overlay permission and sends a script with id s1 and
 * two sections, so section checks have a first and a last part. Views are found by content
 * description, and the scroll view by a depth-first search of the window. The harness is created
 * per test, and Robolectric gives each test a fresh app, so stored preferences set in one test do
 * not carry into another.
 */
package com.daltabex.app.overlay

import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.ScrollView
import android.widget.TextView
import com.daltabex.app.AppHarness
import com.daltabex.app.ShadowServiceWorkerController
import com.getcapacitor.JSObject
import org.json.JSONArray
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

/** The plugin, the service and the window controller as the app joins them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OverlayPluginTest {
    private val h = AppHarness()

    /**
     * The !! fails the test when a call has no immediate answer.
     */
    private fun call(method: String, data: JSObject = JSObject()) = h.call("DaltabexOverlay", method, data)!!

    /**
     * The first section carries the same text as the script content; the second is one short
     * sentence.
     */
    private fun start(config: JSObject = JSObject(), text: String = LONG_TEXT): JSObject {
        h.setOverlayPermission(true)
        val sections = JSONArray()
            .put(JSObject().put("title", "One").put("text", text))
            .put(JSObject().put("title", "Two").put("text", "Second part."))
        return call(
            "start",
            JSObject().put("script", JSObject().put("id", "s1").put("title", "Talk").put("content", text))
                .put("sections", sections)
                .put("config", config),
        )
    }

    /**
     * first throws when no overlay window is open.
     */
    private fun window(): View = h.overlayWindows().first()

    private fun flags() = (window().layoutParams as WindowManager.LayoutParams).flags

    private fun events(type: String) = h.events.filter { it.getString("type") == type }

    /**
     * The cast throws if the view with that description is missing or is not a TextView.
     */
    private fun text(description: String) = (h.findView(description) as TextView).text.toString()

    @Test
    fun checkPermissionFollowsTheSetting() {
        // No permission has been set yet, so the status is denied.
        assertEquals("denied", call("checkPermission").getString("status"))
        h.setOverlayPermission(true)
        assertEquals("granted", call("checkPermission").getString("status"))
    }

    @Test
    fun openOverlaySettingsOpensThisAppsScreen() {
        assertTrue(call("openOverlaySettings").getBoolean("success"))
        val intent = h.nextStartedActivity()!!
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        // The settings intent targets this app through a package: URI.
        assertEquals("package:com.daltabex.app", intent.dataString)
    }

    @Test
    fun requestNotificationPermissionAsksThenAnswersFromTheCallback() {
        var late: JSObject? = null
        // The call gives no immediate answer. The answer arrives through the callback once
        // grantNotifications answers the permission request.
        assertNull(h.call("DaltabexOverlay", "requestNotificationPermission", JSObject()) { late = it })
        h.grantNotifications()
        assertTrue(late!!.getBoolean("granted"))
        // With the permission already held, a second request answers at once with a message.
        assertEquals("Notification permission already granted.", call("requestNotificationPermission").getString("message"))
    }

    @Test
    fun startShowsTheReaderOrSaysWhyNot() {
        // The permission is checked before the payload, so an empty payload is refused for
        // permission first.
        assertEquals("permission-denied", call("start", JSObject()).getString("code"))
        h.setOverlayPermission(true)
        // Content that is only whitespace counts as empty, which makes the payload invalid.
        val invalid = call("start", JSObject().put("script", JSObject().put("content", " ")))
        assertEquals("invalid-payload", invalid.getString("code"))
        assertFalse(invalid.getBoolean("attached"))

        val started = start()
        assertTrue(started.getBoolean("attached"))
        assertEquals("expanded", started.getString("runtimeState"))
        // 320 is the starting window width here; collapse and expand return to it later.
        assertEquals(320, started.getInt("widthPx"))
        assertEquals("One", text("Script title"))
        // Progress reads as the current section over the total, counted from 1.
        assertEquals("1/2", text("Section progress"))
        assertTrue(OverlayForegroundService.isSessionActive)
        assertEquals("Reading over other apps", h.notification()!!.extras.getString("android.text"))
    }

    @Test
    fun aCollapsedConfigStillStartsExpandedWithTheTutorial() {
        // A collapsed config still gives the expanded state on start, with the tutorial card
        // shown.
        assertEquals("expanded", start(JSObject().put("collapsed", true)).getString("runtimeState"))
        assertNotNull(h.findView("Got it"))
    }

    @Test
    fun aStoredLockIsRestoredWithTheLockedLook() {
        val prefs = OverlayPreferencesStore(h.app)
        prefs.save(prefs.load().copy(locked = true))
        assertEquals("locked", start().getString("runtimeState"))
        // The view two levels above the title is at alpha 0.85 in the locked look.
        assertEquals(0.85f, (h.findView("Script title")!!.parent.parent as View).alpha)
    }

    @Test
    fun updateAppliesTheConfigInPlace() {
        start()
        call("nextSection")
        // update without a config is refused as invalid-payload.
        assertEquals("invalid-payload", call("update").getString("code"))
        call("update", JSObject().put("config", JSObject().put("fontSize", 30).put("showWatermark", false)))
        // The first child of the scroll view is the text, and its size follows the new fontSize.
        assertEquals(30f, (findScroll(window())!!.getChildAt(0) as TextView).textSize, 0.01f)
        // Applying the config keeps the section reached by nextSection.
        assertEquals("2/2", text("Section progress"))
        assertEquals("config-updated", h.events.last().getString("type"))
    }

    @Test
    fun collapseShowsTheEdgeTabAndExpandBringsTheReaderBack() {
        start()
        call("collapse")
        assertNotNull(h.findView("Show overlay"))
        assertNull(h.findView("Script title"))
        // Collapsed, the window shrinks to an edge tab narrower than 100.
        assertTrue(window().width < 100)
        call("expand")
        assertNotNull(h.findView("Script title"))
        assertEquals(320, window().width)
        // The collapsed event carries true and the expanded event false, one of each.
        assertEquals(listOf(true, false), (events("collapsed") + events("expanded")).map { it.getBoolean("collapsed") })
    }

    @Test
    fun setLockedLetsTouchesPassThrough() {
        start()
        call("setLocked", JSObject().put("locked", true))
        // Locked, the window takes no touches, and the notification's last action becomes Unlock
        // overlay.
        assertTrue(flags() and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)
        assertEquals("Unlock overlay", h.notification()!!.actions.last().title)
        call("collapse")
        assertEquals("the edge tab takes a tap", 0, flags() and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        h.click("Show overlay")
        // Expanding again while still locked sets the flag back.
        assertTrue(flags() and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)
        call("setLocked", JSObject().put("locked", false))
        assertEquals(0, flags() and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    @Test
    fun setPlayingScrollsUntilTheEnd() {
        // Speed 3 with only the first 400 characters keeps the text short enough for 60 s of play
        // to reach the end.
        start(JSObject().put("scrollSpeed", 3), LONG_TEXT.take(400))
        call("setPlaying", JSObject().put("playing", true))
        val scroll = findScroll(window())!!
        h.passTime(500)
        assertTrue(scroll.scrollY > 0)
        // While playing, the third notification action reads Pause.
        assertEquals("Pause", h.notification()!!.actions[2].title)
        h.passTime(60_000)
        // At the end, scrollY equals the text height minus the visible height, the largest offset
        // the ScrollView allows. One reached-end event is emitted, followed by a paused event with
        // playing false.
        assertEquals(scroll.getChildAt(0).height - scroll.height, scroll.scrollY)
        assertEquals(1, events("reached-end").size)
        assertFalse(events("paused").last().getBoolean("playing"))
    }

    @Test
    fun sectionsMoveWithinBounds() {
        start()
        // previousSection at the first section stays at 1/2, and a second nextSection at the last
        // stays at 2/2, so only the one real move emits section-changed.
        call("previousSection")
        assertEquals("1/2", text("Section progress"))
        call("nextSection")
        call("nextSection")
        assertEquals("2/2", text("Section progress"))
        assertEquals("Two", text("Script title"))
        assertEquals(1, events("section-changed").size)
    }

    @Test
    fun resetSizeAndPositionForgetsTheMovedPlace() {
        start()
        h.click("Got it")
        val prefs = OverlayPreferencesStore(h.app)
        // The stored place and size are read on the next start, which puts y at 300.
        prefs.save(prefs.load().copy(x = 5, y = 300, widthDp = 300, heightDp = 400))
        call("stop")
        start()
        assertEquals(300, (window().layoutParams as WindowManager.LayoutParams).y)
        call("resetSizeAndPosition")
        val params = window().layoutParams as WindowManager.LayoutParams
        // Reset puts the window back at y 72 and width 320 and sets the stored x to Int.MIN_VALUE.
        assertEquals(72 to 320, params.y to params.width)
        assertEquals(Int.MIN_VALUE, prefs.load().x)
    }

    @Test
    fun showTutorialShowsTheCardAgainAndHidesItAfterAWhile() {
        start()
        h.click("Got it")
        assertNull(h.findView("Got it"))
        call("showTutorial")
        assertNotNull(h.findView("Got it"))
        // Ten seconds is enough for the card shown again to hide itself.
        h.passTime(10_000)
        assertNull(h.findView("Got it"))
    }

    @Test
    fun stopRemovesTheWindowAndSaysSo() {
        start()
        call("stop")
        assertTrue(h.overlayWindows().isEmpty())
        assertFalse(OverlayForegroundService.isSessionActive)
        assertNull(h.notification())
        // The last event reports its runtimeState as stopped.
        assertEquals("stopped", h.events.last().getString("runtimeState"))
    }

    @Test
    fun stopWorksWhileCollapsedOrLocked() {
        start()
        call("collapse")
        call("stop")
        assertTrue(h.overlayWindows().isEmpty())
        start()
        call("setLocked", JSObject().put("locked", true))
        // While locked, Stop from the notification still removes the window, and each of the two
        // stops emits its own stopped event.
        h.notificationAction("Stop")
        assertTrue(h.overlayWindows().isEmpty())
        assertEquals(2, events("stopped").size)
    }

    @Test
    fun moveAppToBackgroundMovesTheTask() {
        assertTrue(call("moveAppToBackground").getBoolean("success"))
        assertTrue(shadowOf(h.activity).isTaskMovedToBack)
    }

    @Test
    fun overlayEventsReportPermissionErrorsAndState() {
        // pauseResume makes the plugin report the permission state, which is denied because none
        // was granted.
        h.pauseResume()
        assertEquals("denied", events("permission-changed").last().getString("permissionStatus"))
        start()
        call("stop")
        // update after stop has no window to apply to. After runDevice, this leaves an error event
        // with recoverable severity.
        call("update", JSObject().put("config", JSObject()))
        h.runDevice()
        val error = events("error").last()
        assertEquals("recoverable", error.getString("severity"))
    }

    @Test
    fun notificationActionsDriveTheOverlay() {
        start()
        h.notificationAction("Hide")
        assertNotNull(h.findView("Show overlay"))
        h.notificationAction("Show")
        h.notificationAction("Play")
        assertTrue(events("playing").isNotEmpty())
        h.notificationAction("Pause")
        call("setLocked", JSObject().put("locked", true))
        // The notification's Unlock overlay action clears FLAG_NOT_TOUCHABLE, as setLocked false
        // does.
        h.notificationAction("Unlock overlay")
        assertEquals(0, flags() and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        h.notificationAction("Stop")
        assertTrue(h.overlayWindows().isEmpty())
    }

    /**
     * Depth-first search that returns the first ScrollView in child order, or null when there is
     * none.
     */
    private fun findScroll(view: View): ScrollView? {
        if (view is ScrollView) return view
        if (view is android.view.ViewGroup) {
            for (i in 0 until view.childCount) findScroll(view.getChildAt(i))?.let { return it }
        }
        return null
    }

    companion object {
        /**
         * Sixty numbered lines make a text long enough to scroll.
         */
        val LONG_TEXT = (1..60).joinToString(" ") { "Line $it of the talk, read at an even pace." }
    }
}
