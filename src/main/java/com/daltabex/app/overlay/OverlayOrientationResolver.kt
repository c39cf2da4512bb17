/*
 * Turns one orientation snapshot into a physical pose and a clockwise content rotation for the
 * overlay, together with a reason string and a diagnostics record. resolve first takes a sensor
 * pose from the raw degrees, falling back to the last stable pose when the reading is negative. It
 * then classifies the window as landscape, reverse portrait or portrait from its pixels, its
 * Configuration orientation and the display rotation. In AUTO mode with unsettled window metrics
 * it may return the previous pose and rotation with a pending-settle flag instead of a new answer.
 * Otherwise it picks an effective pose for the mode and maps it through the portrait-window
 * compensation table, keeping no state between calls.
 */
package com.daltabex.app.overlay

import android.content.res.Configuration
import android.view.Surface

/**
 * Pure orientation resolution — physical pose is the source of truth for window compensation.
 */
internal object OverlayOrientationResolver {

    /** Min interval between physical-pose samples. */
    const val SENSOR_DEBOUNCE_MS = 200L

    /**
     * After `configChanges` layout, wait this long before applying AUTO sensor rotation
     * unless window pixels already prove the coordinate‑space landscape.
     */
    const val WINDOW_SETTLE_MS = 320L

    /** Quantize raw sensor degrees to 0/90/180/270; reject -1 sentinel. */
    fun quantizeSensorDegrees(raw: Int, lastStableQuantized: Int): Int {
        // A negative raw value means the sensor gave no reading, so the last stable quantized
        // angle is snapped instead.
        if (raw < 0) {
            return OverlayOrientationPolicy.snapContentRotation(lastStableQuantized)
        }
        return OverlayOrientationPolicy.snapContentRotation(raw)
    }

    /**
     * The angle is snapped again before matching, and any value the snap leaves outside 0, 90, 180
     * and 270 falls back to PORTRAIT.
     */
    fun poseFromQuantizedSensor(quantized: Int): OverlayPhysicalPose =
        when (OverlayOrientationPolicy.snapContentRotation(quantized)) {
            0 -> OverlayPhysicalPose.PORTRAIT
            90 -> OverlayPhysicalPose.LANDSCAPE_LEFT
            180 -> OverlayPhysicalPose.REVERSE_PORTRAIT
            270 -> OverlayPhysicalPose.LANDSCAPE_RIGHT
            else -> OverlayPhysicalPose.PORTRAIT
        }

    /**
     * Resolve physical pose + content view rotation.
     *
     * Contract: resolve **physical** pose first. Only **AUTO + normal portrait** may defer a
     * landscape flip until window pixels settle; explicit LANDSCAPE is immediate.
     */
    fun resolve(snapshot: OverlayOrientationSnapshot): OverlayOrientationResolution {
        // The fallback angle comes from the last stable pose, and this quantized value only
        // reaches the diagnostics record, not the pose or the rotation.
        val quantized =
            quantizeSensorDegrees(
                snapshot.rawSensorDegrees,
                OverlayOrientationPolicy.poseNaturalDegrees(snapshot.lastStablePhysicalPose),
            )
        val sensorUnknown = snapshot.rawSensorDegrees < 0

        // A known reading goes to poseFromSensorAngle with the last stable pose as its second
        // input, while an unknown one reuses that pose directly.
        val sensorPose =
            if (sensorUnknown) {
                snapshot.lastStablePhysicalPose
            } else {
                OverlayOrientationPolicy.poseFromSensorAngle(
                    snapshot.rawSensorDegrees,
                    snapshot.lastStablePhysicalPose,
                )
            }

        // Either test can mark the window, so a 2400x1080 window counts as landscape even while
        // Configuration still reports portrait.
        val windowLandscape =
            windowCoordinateSpaceIsLandscape(
                snapshot.windowWidthPx,
                snapshot.windowHeightPx,
                snapshot.configurationOrientation,
            )
        // True only for a portrait-shaped window, including a square one, on a display at
        // ROTATION_180, so a landscape-shaped window is never reverse portrait.
        val reversePortraitWindow =
            windowCoordinateSpaceIsReversePortrait(
                snapshot.displayRotation,
                snapshot.windowWidthPx,
                snapshot.windowHeightPx,
            )

        // AUTO portrait -> landscape: defer + hold rotation until configChanges frame settles.
        if (snapshot.mode == OverlayOrientationMode.AUTO &&
            !snapshot.windowMetricsSettled &&
            snapshot.autoRotateEnabled == true &&
            !windowLandscape &&
            !reversePortraitWindow &&
            sensorPose.isLandscape
        ) {
            // The hold needs autoRotateEnabled to be exactly true, so null or false skips it, and
            // it fires only when the sensor reads landscape while the window is still
            // portrait-shaped. It reuses previousPose and the snapped previous rotation, reports
            // windowLandscape as false and sets pendingSettle. Example: an unsettled 1080x2400
            // window, a LANDSCAPE_LEFT sensor and a previous rotation of 0 give 0, not 270.
            return resolution(
                snapshot = snapshot,
                physicalPose = snapshot.previousPose,
                rotation = OverlayOrientationPolicy.snapContentRotation(snapshot.previousContentRotationCw),
                quantized = quantized,
                windowLandscape = false,
                pendingSettle = true,
                reason = "sensor_before_window_settle_hold",
            )
        }

        val effectivePose =
            effectivePose(
                mode = snapshot.mode,
                sensorPose = sensorPose,
                lastLandscapePose = snapshot.lastLandscapePose,
                windowLandscape = windowLandscape,
                sensorUnknown = sensorUnknown,
            )

        // PORTRAIT mode always asks for 0, while the other two modes check the window shape before
        // they look at the pose.
        val (rawRotation, reason) =
            when (snapshot.mode) {
                OverlayOrientationMode.PORTRAIT -> 0 to "manual_portrait"
                OverlayOrientationMode.LANDSCAPE ->
                    manualLandscapeRotation(windowLandscape, effectivePose)
                OverlayOrientationMode.AUTO ->
                    autoRotation(windowLandscape, reversePortraitWindow, effectivePose)
            }
        // Snapping comes after the mode branch because the reverse-portrait path can return sums
        // such as 270 + 180 = 450.
        val snapped = OverlayOrientationPolicy.snapContentRotation(rawRotation)
        val suppressed = suppressSpuriousOneEighty(windowLandscape, effectivePose, snapped)
        val finalReason =
            if (suppressed != snapped) {
                "$reason;suppressed_landscape_side_mismatch_180"
            } else {
                reason
            }

        // Every result that is not held reports pendingSettle as false, even when the window
        // metrics are still unsettled.
        return resolution(
            snapshot = snapshot,
            physicalPose = effectivePose,
            rotation = suppressed,
            quantized = quantized,
            windowLandscape = windowLandscape,
            pendingSettle = false,
            reason = finalReason,
        )
    }

    /** Physical-pose → content rotation into current window coordinate space. */
    fun portraitWindowCompensation(physicalPose: OverlayPhysicalPose): Int =
        when (physicalPose) {
            // Each entry turns the content against the device, so a LANDSCAPE_LEFT device in a
            // portrait window needs 270 clockwise and a LANDSCAPE_RIGHT device needs 90.
            OverlayPhysicalPose.PORTRAIT -> 0
            OverlayPhysicalPose.LANDSCAPE_LEFT -> 270
            OverlayPhysicalPose.REVERSE_PORTRAIT -> 180
            OverlayPhysicalPose.LANDSCAPE_RIGHT -> 90
        }

    private fun manualLandscapeRotation(
        windowLandscape: Boolean,
        physicalPose: OverlayPhysicalPose,
    ): Pair<Int, String> =
        if (windowLandscape) {
            // A landscape window already matches the requested mode, so no extra turn is applied.
            0 to "manual_landscape_window_already_landscape"
        } else {
            // A portrait or inverted pose in a portrait-shaped window is treated as
            // LANDSCAPE_LEFT, so manual landscape then yields 270.
            val pose =
                if (physicalPose.isLandscape) physicalPose
                else OverlayPhysicalPose.LANDSCAPE_LEFT
            portraitWindowCompensation(pose) to "manual_landscape_portrait_window_compensate"
        }

    private fun autoRotation(
        windowLandscape: Boolean,
        windowReversePortrait: Boolean,
        physicalPose: OverlayPhysicalPose,
    ): Pair<Int, String> {
        // Once the window is landscape the rotation is 0 whatever the pose, and the pose only
        // shows up as the reported physicalPose.
        if (windowLandscape) {
            return 0 to "window_already_landscape_no_manual_rotation"
        }
        if (windowReversePortrait) {
            // Only an inverted device in an inverted window needs no turn; other poses use the
            // portrait-window table plus the window's own half turn.
            return if (physicalPose == OverlayPhysicalPose.REVERSE_PORTRAIT) {
                0 to "window_already_reverse_portrait"
            } else {
                // Example: LANDSCAPE_RIGHT gives 90 + 180 = 270, and PORTRAIT gives 0 + 180 = 180.
                portraitWindowCompensation(physicalPose) + 180 to "reverse_portrait_window_physical_compensate"
            }
        }
        // In a plain portrait window the rotation is the compensation table alone, so
        // REVERSE_PORTRAIT gives 180.
        return portraitWindowCompensation(physicalPose) to when (physicalPose) {
            OverlayPhysicalPose.PORTRAIT -> "portrait_window_matches_physical"
            OverlayPhysicalPose.LANDSCAPE_LEFT -> "portrait_window_physical_landscape_left_compensate"
            OverlayPhysicalPose.REVERSE_PORTRAIT -> "portrait_window_physical_inverted"
            OverlayPhysicalPose.LANDSCAPE_RIGHT -> "portrait_window_physical_landscape_right_compensate"
        }
    }

    /**
     * Drops a 180° rotation when the window is already landscape and the resolved physical pose
     * is not REVERSE_PORTRAIT.
     */
    private fun suppressSpuriousOneEighty(
        windowLandscape: Boolean,
        physicalPose: OverlayPhysicalPose,
        rotation: Int,
    ): Int {
        if (
            windowLandscape &&
            rotation == 180 &&
            physicalPose != OverlayPhysicalPose.REVERSE_PORTRAIT
        ) {
            return 0
        }
        return rotation
    }

    private fun effectivePose(
        mode: OverlayOrientationMode,
        sensorPose: OverlayPhysicalPose,
        lastLandscapePose: OverlayPhysicalPose,
        windowLandscape: Boolean,
        sensorUnknown: Boolean,
    ): OverlayPhysicalPose =
        when (mode) {
            OverlayOrientationMode.PORTRAIT -> OverlayPhysicalPose.PORTRAIT
            OverlayOrientationMode.LANDSCAPE ->
                when {
                    // Manual landscape prefers the remembered landscape side over the current
                    // sensor, and uses LANDSCAPE_LEFT when neither one is landscape.
                    lastLandscapePose.isLandscape -> lastLandscapePose
                    sensorPose.isLandscape -> sensorPose
                    else -> OverlayPhysicalPose.LANDSCAPE_LEFT
                }
            // A landscape window with a known portrait sensor reading, or any portrait-shaped
            // window, falls through to sensorPose.
            OverlayOrientationMode.AUTO ->
                when {
                    // With a landscape window, a landscape sensor pose wins first and the
                    // remembered landscape side second, so the reported side stays stable.
                    windowLandscape && sensorPose.isLandscape -> sensorPose
                    windowLandscape && lastLandscapePose.isLandscape -> lastLandscapePose
                    // Reaching this branch means lastLandscapePose was not landscape, so an
                    // unknown sensor here ends as LANDSCAPE_LEFT.
                    windowLandscape && sensorUnknown ->
                        when {
                            lastLandscapePose.isLandscape -> lastLandscapePose
                            else -> OverlayPhysicalPose.LANDSCAPE_LEFT
                        }
                    else -> sensorPose
                }
        }

    private fun resolution(
        snapshot: OverlayOrientationSnapshot,
        physicalPose: OverlayPhysicalPose,
        rotation: Int,
        quantized: Int,
        windowLandscape: Boolean,
        pendingSettle: Boolean,
        reason: String,
    ): OverlayOrientationResolution {
        // The record keeps the snapshot's raw inputs next to the resolved pose, rotation and
        // reason; windowSettled comes from the snapshot, while pendingWindowSettle is the flag
        // that resolve chose.
        val diagnostics =
            OverlayOrientationDiagnostics(
                manufacturer = snapshot.manufacturer,
                model = snapshot.model,
                autoRotateEnabled = snapshot.autoRotateEnabled,
                displayRotation = snapshot.displayRotation,
                windowWidthPx = snapshot.windowWidthPx,
                windowHeightPx = snapshot.windowHeightPx,
                configurationOrientation = snapshot.configurationOrientation,
                rawSensorDegrees = snapshot.rawSensorDegrees,
                quantizedSensorDegrees = quantized,
                previousPose = snapshot.previousPose,
                physicalPose = physicalPose,
                contentRotationCw = rotation,
                reason = reason,
                windowLandscape = windowLandscape,
                windowSettled = snapshot.windowMetricsSettled,
                pendingWindowSettle = pendingSettle,
            )
        return OverlayOrientationResolution(physicalPose, rotation, reason, diagnostics, pendingSettle)
    }

    /**
     * Window is landscape when its pixels are wider than tall, or when Configuration
     * reports landscape orientation.
     */
    fun windowCoordinateSpaceIsLandscape(
        windowWidthPx: Int,
        windowHeightPx: Int,
        configurationOrientation: Int,
    ): Boolean =
        windowWidthPx > windowHeightPx ||
            configurationOrientation == Configuration.ORIENTATION_LANDSCAPE

    /**
     * Inverted portrait: display rotated 180° while the window is still portrait-shaped.
     */
    fun windowCoordinateSpaceIsReversePortrait(
        displayRotation: Int,
        windowWidthPx: Int,
        windowHeightPx: Int,
    ): Boolean =
        displayRotation == Surface.ROTATION_180 &&
            windowHeightPx >= windowWidthPx
}
