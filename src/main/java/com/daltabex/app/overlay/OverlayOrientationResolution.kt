package com.daltabex.app.overlay

/** Resolved overlay orientation. */
data class OverlayOrientationResolution(
    val physicalPose: OverlayPhysicalPose,
    /** Inner content quarter-turn (0/90/180/270). */
    val contentRotationCw: Int,
    val reason: String,
    val diagnostics: OverlayOrientationDiagnostics,
    val pendingWindowSettle: Boolean = false,
)
