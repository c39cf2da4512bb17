package com.daltabex.app.overlay

/**
 * Four legibility modes on the overlay window:
 * - CONTROLS_OPEN: controls open, script visible and touchable.
 * - READING: script visible and touchable.
 * - TOUCH_THROUGH: script visible but not touchable.
 * - HIDDEN: script not visible.
 */
enum class OverlayPresentationState {
    /**
     * OverlayPresentationMachine starts here unless it is given another initial state.
     */
    CONTROLS_OPEN,
    READING,
    TOUCH_THROUGH,
    HIDDEN,
}
