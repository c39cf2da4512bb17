/*
 * Holds, in one immutable value, every input that resolve reads: the mode, the display rotation,
 * the window pixels, the Configuration orientation, the raw sensor degrees, the auto-rotate
 * setting, the remembered poses and the previous rotation. By default the window metrics count as
 * settled.
 */
package com.daltabex.app.overlay

internal data class OverlayOrientationSnapshot(
    val mode: OverlayOrientationMode,
    val displayRotation: Int,
    val windowWidthPx: Int,
    val windowHeightPx: Int,
    val configurationOrientation: Int,
    /** Sensor degrees, or negative (-1) when unknown. */
    val rawSensorDegrees: Int,
    val autoRotateEnabled: Boolean?,
    val lastStablePhysicalPose: OverlayPhysicalPose,
    val lastLandscapePose: OverlayPhysicalPose,
    val previousPose: OverlayPhysicalPose,
    val previousContentRotationCw: Int,
    /** Window dimensions are from a post-`configChanges` frame. */
    val windowMetricsSettled: Boolean = true,
    val manufacturer: String = "",
    val model: String = "",
)
