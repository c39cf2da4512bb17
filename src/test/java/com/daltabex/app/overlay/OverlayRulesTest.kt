/*
 * Checks the overlay's pure rules by calling them with hand-built JSON and asserting exact
 * results. OverlayPayloadValidator turns a start payload into a session or an error message, turns
 * config JSON into a clamped OverlayConfigModel, and lays a partial patch over an existing model.
 * OverlayEventHub is process-wide state, so its test runs begin, report or fail, then await, in
 * that order, and it clears the hub and emitter before leaving. The settings, dock policy and
 * geometry tests pin state transitions and resize clamping with worked numbers.
 */
package com.daltabex.app.overlay

import com.getcapacitor.JSObject
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the overlay jobs rest on: payload validation, config merge, the attachment wait. */
class OverlayRulesTest {
    /**
     * Wraps content as script.content, which every parse here needs; callers add sections with put
     * on the returned object.
     */
    private fun script(content: String) = JSONObject().put("script", JSONObject().put("content", content))

    @Test
    fun payloadValidationRejectsWhatTheServiceCannotShow() {
        // Each failing parse returns its message in second; the script object is checked before
        // its content, and whitespace-only content counts as empty.
        assertEquals("Missing script object.", OverlayPayloadValidator.parseSession(JSONObject()).second)
        assertEquals("Script content is required.", OverlayPayloadValidator.parseSession(script(" \n")).second)
        // One character past the limit trips the length check.
        assertEquals(
            "Script exceeds 100000 characters.",
            OverlayPayloadValidator.parseSession(script("a".repeat(100_001))).second,
        )
        // There are 51 usable sections, so only the count can cause the refusal.
        val tooMany = script("text").put("sections", JSONArray((1..51).map { JSONObject().put("text", "t") }))
        assertEquals("At most 50 sections are supported.", OverlayPayloadValidator.parseSession(tooMany).second)
    }

    @Test
    fun sectionsSkipUnusableEntriesAndFallBackToTheWholeScript() {
        // Entry 1 is not an object and entry 2 has blank text, so only entry 3 survives; its
        // default title counts the array position, not the surviving entries, giving Section 3.
        val sections = JSONArray().put("not an object").put(JSONObject().put("text", " ")).put(JSONObject().put("text", "Body"))
        val session = OverlayPayloadValidator.parseSession(script("All").put("sections", sections)).first!!
        assertEquals(listOf("Section 3"), session.sections.map { it.title })
        // With no sections key the whole content becomes one section titled Script, and with no
        // script id the session id falls back to local.
        val whole = OverlayPayloadValidator.parseSession(script("All")).first!!
        assertEquals(listOf("Script" to "All"), whole.sections.map { it.title to it.text })
        assertEquals("local", whole.scriptId)
    }

    @Test
    fun configIsClampedAndNormalized() {
        // Every value here is out of range, oddly cased or conflicting, so each assertion below
        // shows one normalization rule.
        val config = OverlayPayloadValidator.parseConfig(
            JSONObject()
                .put("fontSize", 500).put("backgroundOpacity", 2).put("backgroundMode", " Solid ")
                .put("textContrast", "neon").put("autoHideDelaySeconds", 4).put("edgeStripWidthPx", 5)
                .put("controlsVisibilityMode", "auto-hide").put("controlsAutoHide", false)
                .put("overlayOrientation", "LANDSCAPE").put("scrollSpeed", 1.04),
        )
        // fontSize 500 is held at 120.
        assertEquals(120f, config.fontSize)
        // Opacity 2 is held at 0.85.
        assertEquals(0.85f, config.backgroundOpacity)
        // Mode strings are trimmed and lowercased; an unknown contrast such as neon falls back to
        // auto.
        assertEquals("solid" to "auto", config.backgroundMode to config.textContrast)
        // The assertions pin a delay of 4 seconds to 3 and a strip width of 5 px to 4.
        assertEquals(3 to 4, config.autoHideDelaySeconds to config.edgeStripWidthPx)
        // controlsVisibilityMode auto-hide wins over the explicit controlsAutoHide false.
        assertTrue(config.controlsAutoHide)
        assertEquals("landscape", config.overlayOrientation)
        // A speed of 1.04 comes out as exactly 1.
        assertEquals(1f, config.scrollSpeed)
    }

    @Test
    fun mergeReplacesOnlyTheKeysThePatchHolds() {
        val base = OverlayConfigModel(fontSize = 60f, backgroundMode = "solid", bounds = OverlayBoundsModel(1, 2, 300, 400))
        val merged = OverlayPayloadValidator.mergeConfig(
            base,
            JSONObject().put("backgroundMode", "neon").put("bounds", "none").put("lineHeight", 2),
        )
        // Keys the patch lacks keep their base values, so fontSize 60 survives.
        assertEquals(60f, merged.fontSize)
        // An unknown mode in the patch resets to soft rather than keeping the base's solid.
        assertEquals("soft", merged.backgroundMode)
        // bounds given as none clears the base's rectangle.
        assertNull(merged.bounds)
        assertEquals(2f, merged.lineHeight)
        // A null patch returns a config equal to base.
        assertEquals(base, OverlayPayloadValidator.mergeConfig(base, null))
    }

    @Test
    fun attachmentWaitEndsWithTheReportTheFatalErrorOrTheTimeout() {
        // A report made before awaitAttachment is held, so the await returns it at once.
        OverlayEventHub.beginAttachmentWait()
        OverlayEventHub.completeAttachment(OverlayEventHub.AttachmentResult(success = true, attached = true, widthPx = 9))
        assertEquals(9, OverlayEventHub.awaitAttachment(1_000).widthPx)

        val emitted = mutableListOf<JSObject>()
        // Events are collected so the fatal error's outgoing event can be checked too.
        OverlayEventHub.setEmitter { emitted.add(it) }
        OverlayEventHub.beginAttachmentWait()
        // A fatal error ends the pending wait with code native-error and the error's message.
        OverlayEventHub.emitError("boom", fatal = true)
        val failed = OverlayEventHub.awaitAttachment(1_000)
        assertEquals("native-error" to "boom", failed.code to failed.message)
        assertEquals("fatal", emitted.single().getString("severity"))
        // Detaching the emitter keeps later tests from writing into this list.
        OverlayEventHub.setEmitter(null)

        OverlayEventHub.beginAttachmentWait()
        // With nothing reported, a 10 ms wait ends with success false and code timeout.
        val timedOut = OverlayEventHub.awaitAttachment(10)
        assertFalse(timedOut.success)
        assertEquals("timeout", timedOut.code)
        // The hub is shared across tests, so its wait state is cleared before returning.
        OverlayEventHub.resetAttachmentWaitForTests()
    }

    @Test
    fun settingsOpenOnlyOverAShownReaderAndCloseRestoresIt() {
        val settings = OverlaySettingsSession()
        // Settings refuse to open while the reader is hidden.
        assertFalse(settings.open(OverlayPresentationState.HIDDEN, false, "fade"))
        // Over a reading overlay they open, even with the transition name padded and capitalized.
        assertTrue(settings.open(OverlayPresentationState.READING, true, " Slide "))
        // A second open while already open is refused.
        assertFalse(settings.open(OverlayPresentationState.READING, true, "slide"))
        val closed = settings.close()!!
        // resumePlayback echoes the true passed to open.
        assertTrue(closed.resumePlayback)
        // Once settings are done, the saved presentation leads to CONTROLS_OPEN.
        assertEquals(OverlayPresentationState.CONTROLS_OPEN, OverlayDockCollapsePolicy.presentationAfterSettingsDone(closed.restorePresentation))
        // A close after a close yields null.
        assertNull(settings.close())
    }

    @Test
    fun edgeResizeKeepsTheOppositeEdgeWithinLimitsAndOnScreen() {
        // The results below show the window starting at y 100, 400 wide and 500 tall, with a
        // minimum width of 300, a minimum height of 320 and a maximum height of 1200.
        fun resize(handle: OverlayGeometry.ResizeHandle, x: Int, dx: Int, dy: Int) =
            OverlayGeometry.applyEdgeResize(handle, x, 100, 400, 500, dx, dy, 300, 320, 900, 1200, 1080, 1920, 48)
        // Dragging the left edge right by 50 moves x from 100 to 150 and narrows 400 to 350, so
        // the right edge stays at 500.
        assertEquals(OverlayGeometry.WindowRect(150, 100, 350, 500), resize(OverlayGeometry.ResizeHandle.LEFT, 100, 50, 0))
        // A 500 by 500 drag of the top-left corner stops at width 300 and height 320; the right
        // edge 500 and the bottom 600 stay put, giving x 200 and y 280.
        assertEquals(
            OverlayGeometry.WindowRect(200, 280, 300, 320),
            resize(OverlayGeometry.ResizeHandle.TOP_LEFT, 100, 500, 500),
        )
        // A window starting at x 2000 is pulled back to 1032, which is 1080 less 48.
        assertEquals(1032, resize(OverlayGeometry.ResizeHandle.BOTTOM_RIGHT, 2_000, 0, 0).x)
        // Dragging the bottom edge down by 5000 stops at height 1200.
        assertEquals(1200, resize(OverlayGeometry.ResizeHandle.BOTTOM, 100, 0, 5_000).height)
    }
}
