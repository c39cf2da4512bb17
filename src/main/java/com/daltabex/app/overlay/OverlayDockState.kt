package com.daltabex.app.overlay

/**
 * Daltabex unified overlay dock model.
 *
 * Two resting states for the collapsed edge dock UX. Production runtime must not
 * toggle between them outside explicit edge-tap / bottom-collapse transitions.
 */
enum class OverlayDockState {
    /** Edge dock — only the edge favicon is visible. */
    COLLAPSED,

    /** Full controls — after an explicit expand tap. */
    EXPANDED,
}
