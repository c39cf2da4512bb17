package com.daltabex.app.overlay

/**
 * Only the first nine fields lack defaults, so a caller that sets just those gets every later
 * field at its listed value. Int.MIN_VALUE marks an unset x/y or dock Y, so test for that exact
 * value rather than zero or a negative number. Per-pose width and height default to 0. As a data
 * class, copy() replaces single fields and equality compares every field.
 */
data class OverlayPrefsModel(
    val x: Int,
    val y: Int,
    val widthDp: Int,
    val heightDp: Int,
    val fontSize: Float,
    val backgroundOpacity: Float,
    val scrollSpeed: Float,
    val collapsed: Boolean,
    val locked: Boolean,
    val textContrast: String = "auto",
    val readingBackground: String = "subtle",
    val outlineStrength: String = "medium",
    val textAlignment: String = "center",
    val lineHeight: Float = 1.5f,
    val controlsAutoHide: Boolean = false,
    val autoHideDelaySeconds: Int = 3,
    val hideDuringPlayback: Boolean = false,
    /** Overlay chrome reveal animation when controls become visible. */
    val autoHideReveal: String = "fade-slide",
    /** Screen-edge dock strip width in pixels. */
    val edgeStripWidthPx: Int = 4,
    /** Edge dock side; 1 by default. */
    val dockSide: Int = 1,
    /** Vertical dock center Y in screen px; Int.MIN_VALUE = unset. */
    val dockYPx: Int = Int.MIN_VALUE,
    /** User-chosen overlay orientation; "auto" by default. */
    val overlayOrientation: String = "auto",
    /** Last seen landscape pose wire id. */
    val lastLandscapePose: String = OverlayPhysicalPose.LANDSCAPE_LEFT.wire,
    /** Per-pose overlay geometry snapshots (MIN_VALUE x/y = unset). */
    val landscapeLeftX: Int = Int.MIN_VALUE,
    val landscapeLeftY: Int = Int.MIN_VALUE,
    val landscapeLeftWidthDp: Int = 0,
    val landscapeLeftHeightDp: Int = 0,
    val landscapeRightX: Int = Int.MIN_VALUE,
    val landscapeRightY: Int = Int.MIN_VALUE,
    val landscapeRightWidthDp: Int = 0,
    val landscapeRightHeightDp: Int = 0,
    /** Per-pose collapsed chevron anchors; MIN_VALUE = unset. */
    val chevronPortraitX: Int = Int.MIN_VALUE,
    val chevronPortraitY: Int = Int.MIN_VALUE,
    val chevronLandscapeLeftX: Int = Int.MIN_VALUE,
    val chevronLandscapeLeftY: Int = Int.MIN_VALUE,
    val chevronLandscapeRightX: Int = Int.MIN_VALUE,
    val chevronLandscapeRightY: Int = Int.MIN_VALUE,
)
