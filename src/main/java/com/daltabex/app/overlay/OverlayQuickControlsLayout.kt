package com.daltabex.app.overlay

import kotlin.math.roundToInt

/**
 * Pure geometry for the quick-controls panel.
 *
 * Uses its own constants, separate from the reader's geometry.
 */
object OverlayQuickControlsLayout {

    /** Portrait panel height fraction; also caps the landscape side-panel width. */
    const val MAX_FRACTION = 0.4f

    const val MIN_PANEL_WIDTH_DP = 260
    const val MIN_PANEL_HEIGHT_DP = 220
    const val MAX_LANDSCAPE_WIDTH_DP = 320
    const val HEADER_HEIGHT_DP = 52
    const val GRAB_HANDLE_WIDTH_DP = 36
    const val GRAB_HANDLE_HEIGHT_DP = 4
    const val MIN_HEADER_VISIBLE_DP = 48

    /** Which native owner should consume a touch starting at the panel shell. */
    enum class GestureOwner {
        PANEL_DRAG,
        BODY_SCROLL,
        CONTROL,
    }

    data class PanelFrame(
        val x: Int,
        val y: Int,
        val width: Int,
        val height: Int,
        val sidePanel: Boolean,
    )

    data class Point(val x: Int, val y: Int)

    /** Classify an [ACTION_DOWN] on the quick-controls shell. */
    fun classifyGesture(
        downOnGrabHandle: Boolean,
        downOnInteractiveControl: Boolean,
    ): GestureOwner =
        when {
            /**
             * Controls are checked before the grab handle, so a tap on a control that overlaps the
             * handle area still reaches the control. Any other touch goes to the body scroller.
             */
            downOnInteractiveControl -> GestureOwner.CONTROL
            downOnGrabHandle -> GestureOwner.PANEL_DRAG
            else -> GestureOwner.BODY_SCROLL
        }

    /**
     * Initial panel frame within the usable bounds.
     *
     * [landscapePose]: true for 90°/270° window poses (side panel).
     * [preferRightSide]: places the landscape side panel on the right edge instead of the left.
     */
    fun compute(
        usable: OverlayUsableBounds,
        density: Float,
        landscapePose: Boolean,
        preferRightSide: Boolean,
    ): PanelFrame {
        // Density is floored at 0.5 so a zero or negative density can't collapse every dp size to
        // 0.
        val d = density.coerceAtLeast(0.5f)
        val ix = usable.insetLeft
        val iy = usable.insetTop
        val ib = usable.insetBottom

        // Sizes are floored at 1 so the fractions and minimum clamps below stay positive even when
        // the bounds are empty.
        val usableW = usable.widthPx.coerceAtLeast(1)
        val usableH = usable.heightPx.coerceAtLeast(1)

        // A usable area wider than it is tall gets the side panel even when the pose is not
        // landscape.
        val isLandscapeFrame = landscapePose || usableW > usableH
        return if (!isLandscapeFrame) {
            val w = (usableW * 0.96f).roundToInt().coerceAtMost(usableW)
            var h = (usableH * MAX_FRACTION).roundToInt()
            h = h.coerceAtMost(usableH)
            // The minimum height is capped at usableH, so the floor can never push the panel
            // taller than the usable area. Example: usableH=1000, d=2 gives 400 from the fraction,
            // which is raised to the 440 floor.
            h = h.coerceAtLeast(dp(MIN_PANEL_HEIGHT_DP, d).coerceAtMost(usableH))
            val x = ix + ((usableW - w) / 2).coerceAtLeast(0)
            // Lift the panel by the bottom inset, but never by more than 8dp.
            val y = (iy + usableH - h - ib.coerceAtMost(dp(8, d))).coerceAtLeast(iy)
            PanelFrame(x = x, y = y, width = w, height = h, sidePanel = false)
        } else {
            // Example: usableW=2000, d=3 gives min(960, 800)=800, and the 780 floor leaves it at
            // 800. Both terms are at most usableW, so w never exceeds it.
            val w = minOf(dp(MAX_LANDSCAPE_WIDTH_DP, d), (usableW * MAX_FRACTION).roundToInt())
                .coerceAtLeast(dp(MIN_PANEL_WIDTH_DP, d).coerceAtMost(usableW))
            val h = (usableH * 0.92f).roundToInt().coerceAtLeast(dp(MIN_PANEL_HEIGHT_DP, d).coerceAtMost(usableH))
            val y = iy + ((usableH - h) / 2).coerceAtLeast(0)
            val x = if (preferRightSide) {
                // Flush with the right edge of the usable area.
                ix + usableW - w
            } else {
                ix
            }
            PanelFrame(x = x, y = y, width = w, height = h, sidePanel = true)
        }
    }

    /**
     * Resolve persisted or computed geometry. Saved positions are clamped so the header stays
     * reachable; computed frames are clamped to the usable bounds.
     */
    fun resolveFrame(
        usable: OverlayUsableBounds,
        density: Float,
        landscapePose: Boolean,
        preferRightSide: Boolean,
        savedX: Int?,
        savedY: Int?,
    ): PanelFrame {
        val frame = compute(usable, density, landscapePose, preferRightSide)
        // A saved position is used only when both coordinates exist. Width and height always come
        // from compute, so only the position is restored.
        if (savedX != null && savedY != null) {
            val (cx, cy) = clampKeepingHeaderReachable(savedX, savedY, frame.width, frame.height, usable, density)
            return frame.copy(x = cx, y = cy)
        }
        return clampToUsable(frame, usable)
    }

    fun clampToUsable(
        frame: PanelFrame,
        usable: OverlayUsableBounds,
    ): PanelFrame {
        // If the panel is larger than the usable area, max drops below the inset. The
        // coerceAtLeast keeps the range non-empty (coerceIn throws otherwise) and pins the panel
        // to the inset.
        val maxX = (usable.insetLeft + usable.widthPx) - frame.width
        val maxY = (usable.insetTop + usable.heightPx) - frame.height
        return frame.copy(
            x = frame.x.coerceIn(usable.insetLeft, maxX.coerceAtLeast(usable.insetLeft)),
            y = frame.y.coerceIn(usable.insetTop, maxY.coerceAtLeast(usable.insetTop)),
        )
    }

    fun clampKeepingHeaderReachable(
        x: Int,
        y: Int,
        panelWidth: Int,
        panelHeight: Int,
        usable: OverlayUsableBounds,
        density: Float,
    ): Point {
        val d = density.coerceAtLeast(0.5f)
        // The strip is 48dp, but never more than the panel's width or height, and never less than
        // 1px.
        val visible = dp(MIN_HEADER_VISIBLE_DP, d).coerceAtMost(panelWidth.coerceAtLeast(1))
            .coerceAtLeast(1).coerceAtMost(panelHeight.coerceAtLeast(1))

        // The panel may extend off-screen as long as a strip of [visible] px stays on-screen,
        // so the header remains reachable after a user drag.
        val minOffscreenRight = panelWidth - visible
        val minOffscreenBottom = panelHeight - visible

        // These are the outer limits, including the insets. The final range is the intersection of
        // these limits with the usable-area limits.
        val outerMaxX = usable.insetLeft + usable.widthPx + usable.insetRight
        val outerMaxY = usable.insetTop + usable.heightPx + usable.insetBottom

        val minX = usable.insetLeft - minOffscreenRight.coerceAtLeast(0)
        // Each max is raised to at least its min so the coerceIn ranges stay ordered and never
        // throw. Example: left 0, width 1080, panel 1037, visible 144 gives x in -893..936.
        val maxX = (usable.insetLeft + usable.widthPx - visible).coerceAtLeast(minX)
        val minY = usable.insetTop - minOffscreenBottom.coerceAtLeast(0)
        val maxY = (usable.insetTop + usable.heightPx - visible).coerceAtLeast(minY)

        val floorMinX = -minOffscreenRight.coerceAtLeast(0)
        val ceilMaxX = (outerMaxX - visible).coerceAtLeast(floorMinX)
        val floorMinY = -minOffscreenBottom.coerceAtLeast(0)
        val ceilMaxY = (outerMaxY - visible).coerceAtLeast(floorMinY)

        return Point(
            x.coerceIn(minX.coerceAtLeast(floorMinX), maxX.coerceAtMost(ceilMaxX)),
            y.coerceIn(minY.coerceAtLeast(floorMinY), maxY.coerceAtMost(ceilMaxY)),
        )
    }

    /**
     * When content is taller than the panel body, native scrolling is owned by the sections scroller.
     */
    fun requiresBodyScroll(
        usable: OverlayUsableBounds,
        density: Float,
        landscapePose: Boolean,
        contentHeightPx: Int,
    ): Boolean {
        // Side placement changes only x, so a fixed preferRightSide gives the same height.
        val frame = compute(usable, density, landscapePose, preferRightSide = true)
        val headerH = dp(HEADER_HEIGHT_DP, density.coerceAtLeast(0.5f))
        // Example: a frame height of 800 with a 156px header (d=3) leaves 644px, so content of
        // 645px or more needs scrolling.
        val bodyH = (frame.height - headerH).coerceAtLeast(0)
        return contentHeightPx > bodyH
    }

    private fun dp(v: Int, density: Float): Int = (v * density).roundToInt()
}
