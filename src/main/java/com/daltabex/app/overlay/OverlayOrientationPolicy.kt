/*
 * Turns display rotation indices, sensor angles, gravity vectors, stored slot sizes and touch
 * points into overlay poses, sizes, positions and coordinates, using stateless functions with no
 * shared fields. Sensor input flows from poseFromGravity into poseFromSensorAngle, which needs the
 * caller to pass back the previous pose so its banded hysteresis can hold that pose through the
 * gaps between bands. resolveEffectivePose then lets the orientation mode override the sensor
 * pose, and the resulting pose picks the size family in defaultSizeDp and resolveSizeDp. Content
 * rotation is snapped to a quarter turn before aabbSize and the touch mappers use it, and
 * hostPointToChild and childPointToHost undo each other, up to float rounding.
 */
package com.daltabex.app.overlay

import android.view.Surface
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Pure orientation math shared by every overlay surface.
 *
 * Physical 0° natural portrait, 90° landscape-left, 180° reverse portrait, 270° landscape-right.
 *
 * Sensor hysteresis: from portrait, enter LANDSCAPE_LEFT at 65–115°, LANDSCAPE_RIGHT at 245–295°,
 * REVERSE_PORTRAIT at 155–205°; any other pose returns to portrait only at ≤25° / ≥335°.
 */
object OverlayOrientationPolicy {

    /** Minimum |ax,ay| (m/s²) before gravity-based pose changes - ignores a device lying flat. */
    const val FLAT_TILT_MIN_XY = 4.0f

    const val HYSTERESIS_DEG = 25

    /** Debounce interval for noisy sensor samples. */
    const val SENSOR_DEBOUNCE_MS = 200L

    /**
     * Landscape defaults act as caps and the minimums as floors, so defaultSizeDp always yields a
     * landscape width in 300..560 and a height in 180..240.
     */
    const val DEFAULT_LANDSCAPE_WIDTH_DP = 560
    const val DEFAULT_LANDSCAPE_HEIGHT_DP = 240
    const val MIN_LANDSCAPE_WIDTH_DP = 300
    const val MIN_LANDSCAPE_HEIGHT_DP = 180

    /** Nominal device rotation (not display flags). 0=portrait, 90=landscape-left, … */
    fun poseNaturalDegrees(pose: OverlayPhysicalPose): Int = when (pose) {
        // These degrees line up with displayRotationToDegrees, so poseFromDisplayRotation followed
        // by this function gives back the same 0/90/180/270 as the rotation index.
        OverlayPhysicalPose.PORTRAIT -> 0
        OverlayPhysicalPose.LANDSCAPE_LEFT -> 90
        OverlayPhysicalPose.REVERSE_PORTRAIT -> 180
        OverlayPhysicalPose.LANDSCAPE_RIGHT -> 270
    }

    /** Map WindowManager surface rotation index to a physical pose hint. */
    fun poseFromDisplayRotation(surfaceRotation: Int): OverlayPhysicalPose = when (surfaceRotation) {
        // ROTATION_0 and any unrecognised index both fall through to PORTRAIT.
        Surface.ROTATION_90 -> OverlayPhysicalPose.LANDSCAPE_LEFT
        Surface.ROTATION_180 -> OverlayPhysicalPose.REVERSE_PORTRAIT
        Surface.ROTATION_270 -> OverlayPhysicalPose.LANDSCAPE_RIGHT
        else -> OverlayPhysicalPose.PORTRAIT
    }

    /** Round to the nearest quarter-turn. */
    fun snapContentRotation(degrees: Int): Int {
        // Double modulo maps negative input into 0..359, e.g. -90 gives 270; then 44 snaps to 0,
        // 45 to 90 and 315 back to 0.
        val n = ((degrees % 360) + 360) % 360
        return when {
            n < 45 || n >= 315 -> 0
            n < 135 -> 90
            n < 225 -> 180
            else -> 270
        }
    }

    /**
     * Snapping first means near-quarter values count, e.g. 100 snaps to 90 and is a quarter turn.
     */
    fun isQuarterTurn(contentRotationCw: Int): Boolean {
        val n = snapContentRotation(contentRotationCw)
        return n == 90 || n == 270
    }

    /** Portrait when the panel is portrait-by-nature after correcting for landscape surface rotation. */
    fun naturalOrientation(displayWidthPx: Int, displayHeightPx: Int, displayRotation: Int): Int {
        // For a 90/270 surface rotation the reported axes are swapped back to the panel's natural
        // axes, e.g. 1600x2560 at ROTATION_90 becomes 2560x1600 and reads as landscape; a square
        // panel reads as portrait.
        val (w, h) = when (displayRotation) {
            Surface.ROTATION_90, Surface.ROTATION_270 ->
                displayHeightPx to displayWidthPx
            else -> displayWidthPx to displayHeightPx
        }
        return if (w > h) android.content.res.Configuration.ORIENTATION_LANDSCAPE
        else android.content.res.Configuration.ORIENTATION_PORTRAIT
    }

    /**
     * Negative angles keep the current pose. Each band spans 51 degrees, and an angle in no band
     * of the current branch keeps the current pose, e.g. 40 leaves both PORTRAIT and
     * LANDSCAPE_LEFT unchanged, which is what prevents flapping near a boundary.
     */
    fun poseFromSensorAngle(angle: Int, current: OverlayPhysicalPose): OverlayPhysicalPose {
        if (angle < 0) return current
        // Only values of 360 or more are wrapped here, since negatives already returned, e.g. 370
        // becomes 10.
        val a = ((angle % 360) + 360) % 360
        return when (current) {
            // portrait → any landscape side or invert
            OverlayPhysicalPose.PORTRAIT -> when {
                a in 65..115 -> OverlayPhysicalPose.LANDSCAPE_LEFT
                a in 245..295 -> OverlayPhysicalPose.LANDSCAPE_RIGHT
                a in 155..205 -> OverlayPhysicalPose.REVERSE_PORTRAIT
                else -> OverlayPhysicalPose.PORTRAIT
            }
            // landscape-left leaves only when well into portrait / reverse / the other side
            OverlayPhysicalPose.LANDSCAPE_LEFT -> when {
                // Leaving any non-portrait pose for portrait needs the narrow 25-degree window
                // around 0, while moving between non-portrait poses uses the same bands as
                // entering them from portrait.
                a <= 25 || a >= 335 -> OverlayPhysicalPose.PORTRAIT
                a in 155..205 -> OverlayPhysicalPose.REVERSE_PORTRAIT
                a in 245..295 -> OverlayPhysicalPose.LANDSCAPE_RIGHT
                else -> OverlayPhysicalPose.LANDSCAPE_LEFT
            }
            OverlayPhysicalPose.LANDSCAPE_RIGHT -> when {
                a <= 25 || a >= 335 -> OverlayPhysicalPose.PORTRAIT
                a in 155..205 -> OverlayPhysicalPose.REVERSE_PORTRAIT
                a in 65..115 -> OverlayPhysicalPose.LANDSCAPE_LEFT
                else -> OverlayPhysicalPose.LANDSCAPE_RIGHT
            }
            OverlayPhysicalPose.REVERSE_PORTRAIT -> when {
                a <= 25 || a >= 335 -> OverlayPhysicalPose.PORTRAIT
                a in 65..115 -> OverlayPhysicalPose.LANDSCAPE_LEFT
                a in 245..295 -> OverlayPhysicalPose.LANDSCAPE_RIGHT
                else -> OverlayPhysicalPose.REVERSE_PORTRAIT
            }
        }
    }

    /** Android gravity → orientation degrees (landscape ~90/270, reverse ~180). */
    fun poseFromGravity(deviceAx: Float, deviceAy: Float, deviceAz: Float, current: OverlayPhysicalPose): OverlayPhysicalPose {
        // When the in-plane gravity is under 4 m/s², as with a device lying flat, the pose is held
        // rather than computed from a noisy angle.
        if (hypot(deviceAx, deviceAy) < FLAT_TILT_MIN_XY) return current
        // Upright, ay≈9.8 gives atan2 90° and raw 0 (portrait); ax=-9.8 gives raw 90
        // (LANDSCAPE_LEFT); ax=9.8 gives raw -90, wrapped to 270 (LANDSCAPE_RIGHT); ay=-9.8 gives
        // 180.
        val raw = (90.0 - Math.toDegrees(atan2(deviceAy.toDouble(), -deviceAx.toDouble()))).toInt()
        val angle = ((raw % 360) + 360) % 360
        return poseFromSensorAngle(angle, current)
    }

    /** Resolve physical pose from mode + sensor + last landscape pose. */
    fun resolveEffectivePose(
        mode: OverlayOrientationMode,
        sensorPose: OverlayPhysicalPose,
        lastLandscapePose: OverlayPhysicalPose,
    ): OverlayPhysicalPose = when (mode) {
        OverlayOrientationMode.PORTRAIT -> OverlayPhysicalPose.PORTRAIT
        // LANDSCAPE mode keeps the last side the user had when that pose reports isLandscape,
        // otherwise it starts on LANDSCAPE_LEFT.
        OverlayOrientationMode.LANDSCAPE -> {
            if (lastLandscapePose.isLandscape) lastLandscapePose
            else OverlayPhysicalPose.LANDSCAPE_LEFT
        }
        // AUTO passes the sensor pose through unchanged, so REVERSE_PORTRAIT can reach callers
        // only in this mode.
        OverlayOrientationMode.AUTO -> sensorPose
    }

    /** Flip within landscape family (left ↔ right). Portrait poses flip to landscape-left. */
    fun flipLandscape(pose: OverlayPhysicalPose): OverlayPhysicalPose = when (pose) {
        OverlayPhysicalPose.LANDSCAPE_LEFT -> OverlayPhysicalPose.LANDSCAPE_RIGHT
        OverlayPhysicalPose.LANDSCAPE_RIGHT -> OverlayPhysicalPose.LANDSCAPE_LEFT
        OverlayPhysicalPose.PORTRAIT, OverlayPhysicalPose.REVERSE_PORTRAIT ->
            OverlayPhysicalPose.LANDSCAPE_LEFT
    }

    /** Default width/height in dp for a physical pose. */
    fun defaultSizeDp(pose: OverlayPhysicalPose, screenWdp: Int, screenHdp: Int): Pair<Int, Int> {
        // Portrait-family poses ignore screen size and use the shared overlay defaults.
        if (!pose.isLandscape) return OverlayConstants.DEFAULT_WIDTH_DP to OverlayConstants.DEFAULT_HEIGHT_DP
        // Sorting the two dimensions makes the result independent of which axis the screen
        // currently reports as width.
        val (longEdge, shortEdge) = listOf(screenWdp, screenHdp).let { (a, b) ->
            if (a >= b) a to b else b to a
        }
        // For an 800x400 dp screen, 800×0.92=736 is capped to 560 and 400×0.72=288 to 240; for
        // 500x300, width is 460 and height 216.
        val w = DEFAULT_LANDSCAPE_WIDTH_DP.coerceAtMost((longEdge * 0.92f).toInt().coerceAtLeast(MIN_LANDSCAPE_WIDTH_DP))
        val h = DEFAULT_LANDSCAPE_HEIGHT_DP.coerceAtMost((shortEdge * 0.72f).toInt().coerceAtLeast(MIN_LANDSCAPE_HEIGHT_DP))
        return w to h
    }

    fun minWidthDp(pose: OverlayPhysicalPose): Int =
        if (pose.isLandscape) MIN_LANDSCAPE_WIDTH_DP else OverlayConstants.MIN_WIDTH_DP

    fun minHeightDp(pose: OverlayPhysicalPose): Int =
        if (pose.isLandscape) MIN_LANDSCAPE_HEIGHT_DP else OverlayConstants.MIN_HEIGHT_DP

    /** Keep stored geometry only when its dimensions agree with the target family. */
    fun resolveSizeDp(pose: OverlayPhysicalPose, slot: OverlayGeometrySlot, screenWidthPx: Int, screenHeightPx: Int, density: Float): Pair<Int, Int> {
        // Density is floored at 0.5 and dp sizes at 1 so the divisions and later bounds never hit
        // zero, e.g. 1080x2400 px at 2.75 gives 392x872 dp.
        val safeDensity = density.coerceAtLeast(0.5f)
        val screenWdp = (screenWidthPx / safeDensity).toInt().coerceAtLeast(1)
        val screenHdp = (screenHeightPx / safeDensity).toInt().coerceAtLeast(1)
        val longEdge = maxOf(screenWdp, screenHdp)
        val shortEdge = minOf(screenWdp, screenHdp)
        // Landscape limits use the long and short edges, so a landscape size fits even while the
        // display still reports portrait axes; portrait limits use the reported axes as they are.
        val maxWidth = minOf(
            OverlayConstants.MAX_WIDTH_DP,
            if (pose.isLandscape) longEdge else screenWdp,
        )
        val maxHeight = minOf(
            OverlayConstants.MAX_HEIGHT_DP,
            if (pose.isLandscape) shortEdge else screenHdp,
        )
        val (defaultWidth, defaultHeight) = defaultSizeDp(pose, screenWdp, screenHdp)
        // A stored slot is reused only if it has a size within the pose minimum and the fixed
        // 1800x2400 dp ceiling.
        val usable = slot.hasSize &&
            slot.widthDp in minWidthDp(pose)..1800 &&
            slot.heightDp in minHeightDp(pose)..2400
        val orientationFits = if (pose.isLandscape) {
            slot.heightDp <= slot.widthDp
        } else {
            // Portrait accepts a width up to just under 1.25 times the height, e.g. height 400
            // allows width 499 but not 500.
            slot.widthDp <= slot.heightDp || slot.widthDp < slot.heightDp * 5 / 4
        }
        // Width and height both come from the slot or both from the defaults, never one of each,
        // so a rejected slot cannot leave a mixed shape.
        val width = if (usable && orientationFits) slot.widthDp else defaultWidth
        val height = if (usable && orientationFits) slot.heightDp else defaultHeight
        // Whatever was chosen is then held between the pose minimum and the screen-derived
        // maximum.
        return OverlayPayloadValidator.clampInt(width, minWidthDp(pose), maxWidth) to
            OverlayPayloadValidator.clampInt(height, minHeightDp(pose), maxHeight)
    }

    /** Safe default position in the usable workarea (pre-clamp). */
    fun defaultPosition(outerWidthPx: Int, outerHeightPx: Int, bounds: OverlayUsableBounds, density: Float): Pair<Int, Int> {
        // Horizontally centered in the bounds and floored at 0, so an element wider than the area
        // pins to the left inset, e.g. width 1000 and outer 600 give x = insetLeft + 200; y sits
        // 72 dp below the top inset.
        val centeredX = ((bounds.widthPx - outerWidthPx) / 2).coerceAtLeast(0)
        val topBias = (72 * density).toInt()
        val x = bounds.insetLeft + centeredX
        val y = bounds.insetTop + topBias
        return x to y
    }

    /**
     * Map a (x,y) from one panel-sized workarea proportionally into another of a different size.
     */
    fun mapNormalizedPosition(
        fromX: Int,
        fromY: Int,
        fromW: Int,
        fromH: Int,
        toW: Int,
        toH: Int,
        elementW: Int,
        elementH: Int,
    ): Pair<Int, Int> {
        // Position becomes a fraction of the travel range, e.g. x 200 in 1000 with element 600
        // gives 200/400 = 0.5, which in a 1400-wide target maps to 0.5×800 = 400; an element
        // filling the source area is treated as centered.
        val nx = if (fromW <= elementW) 0.5f else (fromX.toFloat() / (fromW - elementW).toFloat())
        val ny = if (fromH <= elementH) 0.5f else (fromY.toFloat() / (fromH - elementH).toFloat())
        // The target travel range is floored at 0, so an element larger than the target lands at
        // 0; the product is truncated toward zero.
        val outX = (nx.coerceIn(0f, 1f) * (toW - elementW).coerceAtLeast(0)).toInt()
        val outY = (ny.coerceIn(0f, 1f) * (toH - elementH).coerceAtLeast(0)).toInt()
        return outX to outY
    }

    /** Logical outer size after inner content rotation (AABB of a rotated rectangle). */
    fun aabbSize(logicalW: Int, logicalH: Int, contentRotationDeg: Int): Pair<Int, Int> =
        if (isQuarterTurn(contentRotationDeg)) logicalH to logicalW else logicalW to logicalH

    // --- Touch inverse-mapping (host ↔ content frame, about outer center) -------------------

    /** Map a host touch point into the unrotated child/content frame. */
    fun hostPointToChild(
        hostX: Float,
        hostY: Float,
        outerW: Float,
        outerH: Float,
        contentRotationDeg: Int,
    ): Pair<Float, Float> {
        // cw and ch are the unrotated content size, swapped for quarter turns; the outer center
        // reduces to half the outer size. For a 200x100 outer box at 90°, host (200,50) rotates by
        // -90° into child (50,0) of a 100x200 child.
        val snappedRot = snapContentRotation(contentRotationDeg)
        val quarterTurn = isQuarterTurn(snappedRot)
        val cw = (if (quarterTurn) outerH else outerW)
        val ch = (if (quarterTurn) outerW else outerH)
        val outerCenterX = (outerW - cw) / 2f + cw / 2f
        val outerCenterY = (outerH - ch) / 2f + ch / 2f
        val childCenterX = cw / 2f
        val childCenterY = ch / 2f
        val dx = hostX - outerCenterX
        val dy = hostY - outerCenterY
        val rad = Math.toRadians((-snappedRot).toDouble())
        val co = cos(rad).toFloat()
        val si = sin(rad).toFloat()
        val rx = dx * co - dy * si
        val ry = dx * si + dy * co
        return (childCenterX + rx) to (childCenterY + ry)
    }

    /** Map a content/child point back to host coordinates. */
    fun childPointToHost(
        childX: Float,
        childY: Float,
        outerW: Float,
        outerH: Float,
        contentRotationDeg: Int,
    ): Pair<Float, Float> {
        // Applies the forward rotation that hostPointToChild undoes: child (50,0) in the same
        // 200x100 box at 90° returns to host (200,50).
        val snappedRot = snapContentRotation(contentRotationDeg)
        val quarterTurn = isQuarterTurn(snappedRot)
        val cw = (if (quarterTurn) outerH else outerW)
        val ch = (if (quarterTurn) outerW else outerH)
        val outerCenterX = (outerW - cw) / 2f + cw / 2f
        val outerCenterY = (outerH - ch) / 2f + ch / 2f
        val childCenterX = cw / 2f
        val childCenterY = ch / 2f
        val dx = childX - childCenterX
        val dy = childY - childCenterY
        val rad = Math.toRadians(snappedRot.toDouble())
        val co = cos(rad).toFloat()
        val si = sin(rad).toFloat()
        val rx = dx * co - dy * si
        val ry = dx * si + dy * co
        return (outerCenterX + rx) to (outerCenterY + ry)
    }

    /** Surface rotation index → 0/90/180/270. */
    fun displayRotationToDegrees(surfaceRotation: Int): Int = when (surfaceRotation) {
        // Unknown indices map to 0, matching poseFromDisplayRotation's fallback to PORTRAIT.
        Surface.ROTATION_90 -> 90
        Surface.ROTATION_180 -> 180
        Surface.ROTATION_270 -> 270
        else -> 0
    }
}
