/*
 * Holds the allowed choices and default values for overlay settings, and coerces incoming values
 * onto them. Each clamp either bounds a number to a range or replaces a value that is not in a
 * fixed list with the matching field of a freshly built default OverlayConfigModel. The result is
 * a setting the overlay can use as given.
 */
package com.daltabex.app.overlay

object OverlaySettingsDefaults {
    /**
     * Only these delays pass clampAutoHideDelaySeconds; for example 4 is not listed and becomes
     * the default delay.
     */
    val AUTO_HIDE_DELAY_SECONDS: IntArray = intArrayOf(1, 2, 3, 5, 10)
    val EDGE_STRIP_WIDTHS_PX: IntArray = intArrayOf(2, 4, 6, 8)
    val REVEAL_ANIMATIONS: Array<String> = arrayOf("fade", "slide", "fade-slide")

    fun canonical(): OverlayConfigModel {
        return OverlayConfigModel()
    }

    fun resetPanelSettings(current: OverlayConfigModel): OverlayConfigModel {
        val defaults = canonical()
        // Returns a copy, so config fields not named here keep their current values.
        // autoHideReveal is taken from current, so a panel reset leaves the reveal animation
        // unchanged.
        return current.copy(
            backgroundOpacity = defaults.backgroundOpacity,
            backgroundMode = defaults.backgroundMode,
            textContrast = defaults.textContrast,
            readingBackground = defaults.readingBackground,
            outlineStrength = defaults.outlineStrength,
            textAlignment = defaults.textAlignment,
            lineHeight = defaults.lineHeight,
            controlsAutoHide = defaults.controlsAutoHide,
            autoHideDelaySeconds = defaults.autoHideDelaySeconds,
            hideDuringPlayback = defaults.hideDuringPlayback,
            autoHideReveal = current.autoHideReveal,
            edgeStripWidthPx = defaults.edgeStripWidthPx,
            overlayOrientation = defaults.overlayOrientation
        )
    }

    fun clampOrientation(value: String): String {
        return OverlayOrientationMode.fromWire(value).wire
    }

    fun clampOpacity(value: Float): Float {
        return OverlayPayloadValidator.clamp(value, OverlayConstants.MIN_OPACITY, OverlayConstants.MAX_OPACITY)
    }

    fun clampAutoHideDelaySeconds(value: Int): Int {
        val default = canonical().autoHideDelaySeconds
        return if (value in AUTO_HIDE_DELAY_SECONDS) value else default
    }

    fun clampEdgeStripWidthPx(value: Int): Int {
        val default = canonical().edgeStripWidthPx
        return if (value in EDGE_STRIP_WIDTHS_PX) value else default
    }

    fun clampRevealAnimation(value: String): String {
        // Trims and lowercases before matching, so " Slide " becomes "slide"; an unlisted value
        // such as "bounce" falls back to the default reveal.
        val normalized = value.trim().lowercase()
        return if (normalized in REVEAL_ANIMATIONS) normalized else canonical().autoHideReveal
    }

    fun clampLineHeight(value: Float): Float {
        // Line height is held to fixed bounds of 1.1 to 2.2 rather than to OverlayConstants
        // values.
        return OverlayPayloadValidator.clamp(value, 1.1f, 2.2f)
    }
}
