/*
 * Converts the user's orientation choice to and from a lowercase wire string, gives each mode a
 * display label, and cycles AUTO, PORTRAIT, LANDSCAPE and back to AUTO.
 */
package com.daltabex.app.overlay

/**
 * User-selected orientation behaviour for the overlay.
 */
enum class OverlayOrientationMode(val wire: String) {
    AUTO("auto"),
    PORTRAIT("portrait"),
    LANDSCAPE("landscape"),
    ;

    companion object {
        /**
         * Input is trimmed and lowercased before matching, so " Landscape " yields LANDSCAPE.
         * Null, blank or unknown strings fall back to AUTO.
         */
        fun fromWire(raw: String?): OverlayOrientationMode = when (raw?.trim()?.lowercase()) {
            PORTRAIT.wire -> PORTRAIT
            LANDSCAPE.wire -> LANDSCAPE
            else -> AUTO
        }
    }

    fun displayLabel(): String = when (this) {
        AUTO -> "Auto"
        PORTRAIT -> "Portrait"
        LANDSCAPE -> "Landscape"
    }

    fun next(): OverlayOrientationMode = when (this) {
        AUTO -> PORTRAIT
        PORTRAIT -> LANDSCAPE
        LANDSCAPE -> AUTO
    }
}
