package com.daltabex.app.overlay

/**
 * Daltabex unified overlay — control bubble chrome and visibility states.
 */
enum class OverlayControlChromeState {
    /** Bubble only — visible collapsed affordance. */
    COLLAPSED,
    /** Bubble plus expanded control panel. */
    EXPANDED,
    /** Panel visible briefly; auto-hides back to collapsed after the timer. */
    AUTO_HIDE_PENDING,
    /** Locked click-through mode; panel hidden and arrow toggles ignored. */
    LOCKED_CLICK_THROUGH,
}
