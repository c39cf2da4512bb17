/*
 * Names the four physical device poses with their wire strings, parses loosely spelled input into
 * a pose, and treats reverse portrait as portrait for geometry.
 */
package com.daltabex.app.overlay

enum class OverlayPhysicalPose(val wire: String) {
    PORTRAIT("portrait"),
    /** 180° portrait — window geometry matches PORTRAIT. */
    REVERSE_PORTRAIT("reverse_portrait"),
    LANDSCAPE_LEFT("landscape_left"),
    LANDSCAPE_RIGHT("landscape_right"),
    ;

    val isLandscape: Boolean get() = this == LANDSCAPE_LEFT || this == LANDSCAPE_RIGHT

    /** Pose used for overlay geometry; reverse portrait maps to portrait. */
    val geometryPose: OverlayPhysicalPose
        get() = when (this) {
            REVERSE_PORTRAIT -> PORTRAIT
            else -> this
        }

    companion object {
        /**
         * Case and surrounding whitespace are ignored. Null, blank or unrecognized input falls
         * back to PORTRAIT, and a bare "landscape" means LANDSCAPE_LEFT.
         */
        fun fromWire(raw: String?): OverlayPhysicalPose =
            when (raw?.trim()?.lowercase()) {
                LANDSCAPE_RIGHT.wire, "landscape-right", "right" -> LANDSCAPE_RIGHT
                LANDSCAPE_LEFT.wire, "landscape-left", "left", "landscape" -> LANDSCAPE_LEFT
                REVERSE_PORTRAIT.wire, "reverse-portrait", "upside_down", "upside-down" ->
                    REVERSE_PORTRAIT
                else -> PORTRAIT
            }
    }
}
