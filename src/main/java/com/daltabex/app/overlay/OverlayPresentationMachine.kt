/*
 * Tracks the overlay's current presentation state and applies guarded transitions, each returning
 * true only when the state actually changed and false for a no-op. openControls(), hide() and
 * enterTouchThrough() succeed from any other state, enterReading() succeeds only from
 * CONTROLS_OPEN, and exitTouchThrough() only from TOUCH_THROUGH, while force() skips every check.
 * The visibility and touch flags are computed from state on each read, and expand(),
 * minimizeControls() and collapse() delegate to the guarded methods.
 */
package com.daltabex.app.overlay

/** Pure reducer for legibility modes — no Android types. */
class OverlayPresentationMachine(
    initial: OverlayPresentationState = OverlayPresentationState.CONTROLS_OPEN,
) {
    /**
     * Only the methods below can change it, since the setter is private.
     */
    var state: OverlayPresentationState = initial
        private set

    val isScriptVisible: Boolean
        get() = state != OverlayPresentationState.HIDDEN

    val isScriptTouchable: Boolean
        get() = state == OverlayPresentationState.CONTROLS_OPEN ||
            state == OverlayPresentationState.READING

    val isHidden: Boolean
        get() = state == OverlayPresentationState.HIDDEN

    /** Alias for [isHidden]. */
    val isCollapsed: Boolean
        get() = isHidden

    val isTouchThrough: Boolean
        get() = state == OverlayPresentationState.TOUCH_THROUGH

    val isReading: Boolean
        get() = state == OverlayPresentationState.READING

    val isControlsOpen: Boolean
        get() = state == OverlayPresentationState.CONTROLS_OPEN

    fun openControls(): Boolean {
        if (state == OverlayPresentationState.CONTROLS_OPEN) return false
        state = OverlayPresentationState.CONTROLS_OPEN
        return true
    }

    fun expand(): Boolean = openControls()

    /**
     * Example: from HIDDEN this returns false and the state stays HIDDEN, so reaching READING
     * first needs openControls().
     */
    fun enterReading(): Boolean {
        if (state == OverlayPresentationState.READING) return false
        if (state == OverlayPresentationState.HIDDEN) return false
        if (state == OverlayPresentationState.TOUCH_THROUGH) return false
        state = OverlayPresentationState.READING
        return true
    }

    fun minimizeControls(): Boolean = enterReading()

    fun hide(): Boolean {
        if (state == OverlayPresentationState.HIDDEN) return false
        state = OverlayPresentationState.HIDDEN
        return true
    }

    /** Alias for [hide]. */
    fun collapse(): Boolean = hide()

    fun enterTouchThrough(): Boolean {
        if (state == OverlayPresentationState.TOUCH_THROUGH) return false
        state = OverlayPresentationState.TOUCH_THROUGH
        return true
    }

    /** Returns true if a transition occurred. */
    fun exitTouchThrough(toControlsOpen: Boolean = true): Boolean {
        // Returns false from any other state; for example, HIDDEN stays HIDDEN even when
        // toControlsOpen is set.
        if (state != OverlayPresentationState.TOUCH_THROUGH) return false
        state = if (toControlsOpen) {
            OverlayPresentationState.CONTROLS_OPEN
        } else {
            OverlayPresentationState.READING
        }
        return true
    }

    /** Sets the state directly, without transition checks. */
    fun force(next: OverlayPresentationState) {
        state = next
    }
}
