/*
 * Pure, stateless helpers for overlay window layout. They build window flag bitmasks, decide when
 * the expanded panel is readable, and clamp positions and dp sizes against OverlayConstants bounds
 * and the display. They also pick a launch size, derive a scrim opacity, and move a speed value
 * between the entries of SPEED_STEPS. Both resize routines settle the new size first and then pass
 * the origin through clampPosition, so every result obeys the same onscreen rule.
 */
package com.daltabex.app.overlay

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/** Window math for layered overlay presentation. */
object OverlayGeometry {
    const val FLAG_NOT_FOCUSABLE = 0x00000008
    const val FLAG_LAYOUT_IN_SCREEN = 0x00000100
    const val FLAG_NOT_TOUCHABLE = 0x00000010
    const val FLAG_HARDWARE_ACCELERATED = 0x01000000

    /**
     * The locked flag only adds FLAG_NOT_TOUCHABLE to the base mask, so false gives 0x01000108 and
     * true gives 0x01000118.
     */
    fun interactiveFlags(locked: Boolean): Int {
        var flags = FLAG_NOT_FOCUSABLE or FLAG_LAYOUT_IN_SCREEN or FLAG_HARDWARE_ACCELERATED
        if (locked) flags = flags or FLAG_NOT_TOUCHABLE
        return flags
    }

    /**
     * True when the expanded panel can show controls and reserve usable script height.
     */
    fun isExpandedReadable(
        attached: Boolean,
        collapsed: Boolean,
        windowHeightPx: Int,
        scriptAreaHeightPx: Int,
        minScriptPx: Int,
    ): Boolean {
        // A detached or collapsed panel, or one with no positive height, is never readable,
        // whatever the script area measures.
        if (!attached || collapsed) return false
        if (windowHeightPx < 1) return false
        return scriptAreaHeightPx >= minScriptPx
    }

    /**
     * Keep a minimum portion of the panel onscreen so the user can always grab it.
     * When [minVisiblePx] is zero, clamp fully inside the display.
     */
    fun clampPosition(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        screenWidth: Int,
        screenHeight: Int,
        minVisiblePx: Int = 0,
    ): Pair<Int, Int> {
        // A zero or negative minVisiblePx keeps the whole window inside the display, and max(0,
        // ...) pins an oversized window to 0 instead of producing an inverted range.
        if (minVisiblePx <= 0) {
            val maxX = max(0, screenWidth - width)
            val maxY = max(0, screenHeight - height)
            return OverlayPayloadValidator.clampInt(x, 0, maxX) to
                OverlayPayloadValidator.clampInt(y, 0, maxY)
        }
        // Otherwise the window may hang off any edge while minVisiblePx pixels stay onscreen;
        // width 300, minVisiblePx 48 and screenWidth 1080 allow x from -252 to 1032.
        val minX = -(width - minVisiblePx).coerceAtLeast(0)
        val minY = -(height - minVisiblePx).coerceAtLeast(0)
        // Raising maxX to at least minX keeps the clamp range from inverting on a tiny display.
        val maxX = (screenWidth - minVisiblePx).coerceAtLeast(minX)
        val maxY = (screenHeight - minVisiblePx).coerceAtLeast(minY)
        val clampedX = OverlayPayloadValidator.clampInt(x, minX, maxX)
        val clampedY = OverlayPayloadValidator.clampInt(y, minY, maxY)
        return clampedX to clampedY
    }

    /**
     * The bounds are in dp, not pixels.
     */
    fun clampSize(widthDp: Int, heightDp: Int): Pair<Int, Int> {
        val w = OverlayPayloadValidator.clampInt(widthDp, OverlayConstants.MIN_WIDTH_DP, OverlayConstants.MAX_WIDTH_DP)
        val h = OverlayPayloadValidator.clampInt(heightDp, OverlayConstants.MIN_HEIGHT_DP, OverlayConstants.MAX_HEIGHT_DP)
        return w to h
    }

    /**
     * Start size: use cached dp when it is plausible, otherwise fall back to a default,
     * then cap to the real display.
     */
    fun resolveLaunchSizeDp(
        widthDp: Int,
        heightDp: Int,
        screenWidthPx: Int,
        screenHeightPx: Int,
        density: Float,
    ): Pair<Int, Int> {
        // Density is floored at 0.5 so that a zero or tiny density can't inflate the dp
        // conversion.
        val d = density.coerceAtLeast(0.5f)
        // The display is converted to dp but never below the minimum size, so the cap can't fall
        // under the minimum; for example, 1080 px at 2.625 gives 411 dp.
        val maxWDp = (screenWidthPx / d).toInt().coerceAtLeast(OverlayConstants.MIN_WIDTH_DP)
        val maxHDp = (screenHeightPx / d).toInt().coerceAtLeast(OverlayConstants.MIN_HEIGHT_DP)
        val capW = minOf(OverlayConstants.MAX_WIDTH_DP, maxWDp)
        val capH = minOf(OverlayConstants.MAX_HEIGHT_DP, maxHDp)
        // The cached pair is used only when both dimensions are plausible; if either is out of
        // range, both fall back to the defaults, so a cached height is never paired with a default
        // width.
        val w = if (widthDp in OverlayConstants.MIN_WIDTH_DP..1800 &&
            heightDp in OverlayConstants.MIN_HEIGHT_DP..2400
        ) widthDp else OverlayConstants.DEFAULT_WIDTH_DP
        val h = if (widthDp in OverlayConstants.MIN_WIDTH_DP..1800 &&
            heightDp in OverlayConstants.MIN_HEIGHT_DP..2400
        ) heightDp else OverlayConstants.DEFAULT_HEIGHT_DP
        // The chosen size is then limited by whichever is smaller, the configured maximum or the
        // display's own dp size.
        val clampedW = OverlayPayloadValidator.clampInt(w, OverlayConstants.MIN_WIDTH_DP, capW)
        val clampedH = OverlayPayloadValidator.clampInt(h, OverlayConstants.MIN_HEIGHT_DP, capH)
        return clampedW to clampedH
    }

    /** Window-level scrim opacity for reading readability. */
    fun readingScrimOpacity(readingBackground: String, backgroundOpacity: Float): Float {
        // Unrecognised modes get the middle floor of 0.22, and "off" leaves only the user's
        // opacity.
        val floor = when (readingBackground) {
            "off" -> 0f
            "strong" -> 0.30f
            else -> 0.22f
        }
        // The scrim is at least the user background opacity.
        val base = max(floor, backgroundOpacity)
        return base.coerceIn(OverlayConstants.MIN_OPACITY, OverlayConstants.MAX_OPACITY)
    }

    /**
     * This picks the nearest entry, and a tie goes to the earlier one; SPEED_STEPS must be
     * non-empty or minBy throws.
     */
    fun snapSpeed(speed: Float): Float =
        OverlayConstants.SPEED_STEPS.minBy { step -> abs(speed - step) }

    fun stepSpeedDown(speed: Float): Float {
        val snapped = snapSpeed(speed)
        // Moving down means a lower index, so SPEED_STEPS is read as ascending; the 0.001
        // tolerance absorbs float error when locating the snapped step.
        val idx = OverlayConstants.SPEED_STEPS.indexOfFirst { it >= snapped - 0.001f }
        // The index is floored at 0, so the slowest step returns itself.
        val next = (idx.coerceAtLeast(0) - 1).coerceAtLeast(0)
        return OverlayConstants.SPEED_STEPS[next]
    }

    fun stepSpeedUp(speed: Float): Float {
        val snapped = snapSpeed(speed)
        // This mirrors stepSpeedDown: it finds the last step at or below the snapped value, then
        // moves one up, capped at lastIndex.
        val idx = OverlayConstants.SPEED_STEPS.indexOfLast { it <= snapped + 0.001f }
        val next = (idx.coerceAtLeast(0) + 1).coerceAtMost(OverlayConstants.SPEED_STEPS.lastIndex)
        return OverlayConstants.SPEED_STEPS[next]
    }

    /**
     * The result is false only when the snapped speed is the first step, within 0.001.
     */
    fun canDecreaseSpeed(speed: Float): Boolean =
        snapSpeed(speed) > OverlayConstants.SPEED_STEPS.first() + 0.001f

    fun canIncreaseSpeed(speed: Float): Boolean =
        snapSpeed(speed) < OverlayConstants.SPEED_STEPS.last() - 0.001f

    fun formatSpeedLabel(speed: Float): String {
        val snapped = snapSpeed(speed)
        val text = when {
            // Whole steps print without decimals, so 2.0 gives "2×"; others keep two places minus
            // trailing zeros, so 1.50 gives "1.5×".
            abs(snapped - snapped.toInt()) < 0.001f -> snapped.toInt().toString()
            else -> "%.2f".format(snapped).trimEnd('0').trimEnd('.')
        }
        return "$text×"
    }

    /**
     * Corner handles go through both the horizontal and the vertical branch of applyEdgeResize.
     */
    enum class ResizeHandle {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
    }

    data class WindowRect(val x: Int, val y: Int, val width: Int, val height: Int)

    /** Uniform resize around the window center. Clamps to min/max and display. */
    fun scaleWindowAroundCenter(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        factor: Float,
        minWidth: Int,
        minHeight: Int,
        maxWidth: Int,
        maxHeight: Int,
        screenWidth: Int,
        screenHeight: Int,
        minVisiblePx: Int,
    ): WindowRect {
        /**
         * Each call scales by at most half or double.
         */
        val f = factor.coerceIn(0.5f, 2.0f)
        val newW = (width * f).roundToInt().coerceIn(minWidth, maxWidth)
        val newH = (height * f).roundToInt().coerceIn(minHeight, maxHeight)
        /**
         * The centre comes from integer halves: x 100, width 300 and factor 1.2 give cx 250, newW
         * 360 and nx 70, which clampPosition may still shift.
         */
        val cx = x + width / 2
        val cy = y + height / 2
        val nx = cx - newW / 2
        val ny = cy - newH / 2
        val (clampedX, clampedY) = clampPosition(nx, ny, newW, newH, screenWidth, screenHeight, minVisiblePx)
        return WindowRect(clampedX, clampedY, newW, newH)
    }

    /**
     * Apply edge/corner resize. Left/top drags move the window edge and shift origin.
     * Clamps size to [min/max] and keeps the window on-screen.
     */
    fun applyEdgeResize(
        handle: ResizeHandle,
        startX: Int,
        startY: Int,
        startW: Int,
        startH: Int,
        dx: Int,
        dy: Int,
        minWidth: Int,
        minHeight: Int,
        maxWidth: Int,
        maxHeight: Int,
        screenWidth: Int,
        screenHeight: Int,
        minVisiblePx: Int,
    ): WindowRect {
        var x = startX
        var y = startY
        var w = startW
        var h = startH
        when (handle) {
            ResizeHandle.LEFT, ResizeHandle.TOP_LEFT, ResizeHandle.BOTTOM_LEFT -> {
                // Dragging a left edge rightwards shrinks the width, and the origin moves by the
                // width actually lost after clamping, so the right edge stays put: w 400, dx 100
                // and minWidth 350 give x plus 50.
                val newW = (w - dx).coerceIn(minWidth, maxWidth)
                x += (w - newW)
                w = newW
            }
            ResizeHandle.RIGHT, ResizeHandle.TOP_RIGHT, ResizeHandle.BOTTOM_RIGHT -> {
                // Right-side handles change only the width, so the origin stays.
                w = (w + dx).coerceIn(minWidth, maxWidth)
            }
            else -> Unit
        }
        // The vertical pass runs independently of the horizontal one, so corner handles get both
        // adjustments.
        when (handle) {
            ResizeHandle.TOP, ResizeHandle.TOP_LEFT, ResizeHandle.TOP_RIGHT -> {
                val newH = (h - dy).coerceIn(minHeight, maxHeight)
                y += (h - newH)
                h = newH
            }
            ResizeHandle.BOTTOM, ResizeHandle.BOTTOM_LEFT, ResizeHandle.BOTTOM_RIGHT -> {
                h = (h + dy).coerceIn(minHeight, maxHeight)
            }
            else -> Unit
        }
        // Only the origin is clamped, and the size is kept, so clamping can move the edge opposite
        // the handle.
        val (clampedX, clampedY) = clampPosition(
            x, y, w, h, screenWidth, screenHeight, minVisiblePx,
        )
        return WindowRect(clampedX, clampedY, w, h)
    }
}
