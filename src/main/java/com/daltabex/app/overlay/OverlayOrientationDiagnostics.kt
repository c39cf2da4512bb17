/*
 * Holds the inputs and outcome of one overlay orientation decision in an immutable record, and
 * renders them as one log line. The inputs are device identity, the auto-rotate setting, display
 * rotation, window bounds, configuration orientation, and raw and quantized sensor angles. The
 * outcome is the previous and chosen pose, content rotation, the reason and the window-settle
 * flags.
 */
package com.daltabex.app.overlay

/**
 * Per-decision diagnostics for overlay orientation reasoning.
 */
data class OverlayOrientationDiagnostics(
    val manufacturer: String,
    val model: String,
    val autoRotateEnabled: Boolean?,
    val displayRotation: Int,
    val windowWidthPx: Int,
    val windowHeightPx: Int,
    val configurationOrientation: Int,
    val rawSensorDegrees: Int,
    val quantizedSensorDegrees: Int,
    val previousPose: OverlayPhysicalPose,
    val physicalPose: OverlayPhysicalPose,
    val contentRotationCw: Int,
    val reason: String,
    val windowLandscape: Boolean,
    val windowSettled: Boolean,
    val pendingWindowSettle: Boolean,
) {
    /**
     * The caller's tagReason goes in brackets at the front, and the stored reason is appended
     * last. contentRotationCw is printed under the key manualRotationCw, and a null
     * autoRotateEnabled prints as "null".
     */
    fun toLogLine(tagReason: String): String =
        "orientation[$tagReason] device=$manufacturer/$model autoRotate=$autoRotateEnabled " +
            "displayRotation=$displayRotation windowBounds=${windowWidthPx}x$windowHeightPx " +
            "configOrientation=$configurationOrientation rawSensor=$rawSensorDegrees " +
            "quantizedSensor=$quantizedSensorDegrees previousPose=$previousPose physicalPose=$physicalPose " +
            "manualRotationCw=$contentRotationCw windowLandscape=$windowLandscape " +
            "windowSettled=$windowSettled pendingSettle=$pendingWindowSettle reason=$reason"
}
