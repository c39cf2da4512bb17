/*
 * Holds one immutable snapshot of overlay settings with a default for every field, so a
 * no-argument instance is already a complete configuration; modes such as background, contrast and
 * alignment are plain strings, and bounds starts as null.
 */
package com.daltabex.app.overlay

/**
 * As a data class, a single setting is changed with copy(), which keeps every other field
 * unchanged.
 */
data class OverlayConfigModel(
    val fontSize: Float = 42f,
    val backgroundOpacity: Float = 0.28f,
    val scrollSpeed: Float = OverlayConstants.DEFAULT_SPEED,
    val backgroundMode: String = "soft",
    val textContrast: String = "auto",
    val readingBackground: String = "subtle",
    val outlineStrength: String = "medium",
    val textAlignment: String = "center",
    val lineHeight: Float = 1.5f,
    val controlsAutoHide: Boolean = false,
    val autoHideDelaySeconds: Int = 3,
    val hideDuringPlayback: Boolean = false,
    val autoHideReveal: String = "fade-slide",
    val edgeStripWidthPx: Int = 4,
    val collapsed: Boolean = false,
    val locked: Boolean = false,
    val playing: Boolean = false,
    val rememberPosition: Boolean = true,
    val showWatermark: Boolean = true,
    val bounds: OverlayBoundsModel? = null,
    val overlayOrientation: String = "auto",
)
