/*
 * Tracks which of four chrome states the control bubble is in and applies the transitions for
 * arrow taps, explicit expand and collapse, panel touches, the auto-hide timer and locking. Each
 * transition method returns true when it changed the state, or when a touch lands on a panel
 * already pending auto-hide, so callers can redraw or restart timers only on true. Whenever the
 * panel opens, autoHideEnabled chooses between EXPANDED and AUTO_HIDE_PENDING. While
 * LOCKED_CLICK_THROUGH, every transition returns false except exitLock, and force bypasses all
 * checks.
 */
package com.daltabex.app.overlay

/**
 * Orchestrates the Daltabex control bubble chrome and its visibility/lock states.
 */
class OverlayControlChromeMachine(initial: OverlayControlChromeState = OverlayControlChromeState.COLLAPSED) {
    var state: OverlayControlChromeState = initial
        private set

    /**
     * True for both open states, because AUTO_HIDE_PENDING still shows the panel until
     * onAutoHideTimer collapses it.
     */
    val isPanelVisible: Boolean
        get() = when (state) {
            OverlayControlChromeState.EXPANDED,
            OverlayControlChromeState.AUTO_HIDE_PENDING,
            -> true
            OverlayControlChromeState.COLLAPSED,
            OverlayControlChromeState.LOCKED_CLICK_THROUGH,
            -> false
        }

    val isLocked: Boolean
        get() = state == OverlayControlChromeState.LOCKED_CLICK_THROUGH

    /**
     * Flips between collapsed and open, and either open state closes to COLLAPSED. It returns
     * false only when locked, so the arrow does nothing in click-through mode. Example: COLLAPSED
     * with autoHideEnabled=true becomes AUTO_HIDE_PENDING and returns true.
     */
    fun toggleByArrow(autoHideEnabled: Boolean): Boolean =
        when (state) {
            OverlayControlChromeState.COLLAPSED -> {
                state = if (autoHideEnabled) {
                    OverlayControlChromeState.AUTO_HIDE_PENDING
                } else {
                    OverlayControlChromeState.EXPANDED
                }
                true
            }
            OverlayControlChromeState.EXPANDED,
            OverlayControlChromeState.AUTO_HIDE_PENDING,
            -> {
                state = OverlayControlChromeState.COLLAPSED
                true
            }
            OverlayControlChromeState.LOCKED_CLICK_THROUGH -> false
        }

    /**
     * Opens only from COLLAPSED. An already open panel returns false without switching between
     * EXPANDED and AUTO_HIDE_PENDING, even when autoHideEnabled differs from the current mode.
     */
    fun expand(autoHideEnabled: Boolean): Boolean {
        if (state == OverlayControlChromeState.LOCKED_CLICK_THROUGH) return false
        if (state == OverlayControlChromeState.EXPANDED) return false
        if (state == OverlayControlChromeState.AUTO_HIDE_PENDING) return false
        state = if (autoHideEnabled) {
            OverlayControlChromeState.AUTO_HIDE_PENDING
        } else {
            OverlayControlChromeState.EXPANDED
        }
        return true
    }

    /**
     * Closes either open state. Locked and already collapsed states return false, so collapsing
     * can never be used to leave the lock.
     */
    fun collapse(): Boolean {
        if (state == OverlayControlChromeState.COLLAPSED) return false
        if (state == OverlayControlChromeState.LOCKED_CLICK_THROUGH) return false
        state = OverlayControlChromeState.COLLAPSED
        return true
    }

    /**
     * A touch on an EXPANDED panel moves to AUTO_HIDE_PENDING only when autoHideEnabled is true.
     * With it false, the panel stays EXPANDED and false is returned.
     */
    fun onPanelInteraction(autoHideEnabled: Boolean): Boolean =
        when (state) {
            OverlayControlChromeState.COLLAPSED,
            OverlayControlChromeState.LOCKED_CLICK_THROUGH,
            -> false
            OverlayControlChromeState.EXPANDED -> {
                if (autoHideEnabled) {
                    state = OverlayControlChromeState.AUTO_HIDE_PENDING
                    true
                } else {
                    false
                }
            }
            OverlayControlChromeState.AUTO_HIDE_PENDING -> {
                // Already pending; reports the interaction without changing state.
                true
            }
        }

    /**
     * Collapses only from AUTO_HIDE_PENDING. A tick that arrives after the user collapsed,
     * reopened without auto-hide, or locked returns false and changes nothing.
     */
    fun onAutoHideTimer(): Boolean {
        if (state != OverlayControlChromeState.AUTO_HIDE_PENDING) return false
        state = OverlayControlChromeState.COLLAPSED
        return true
    }

    /**
     * Locking is allowed from every other state, including an open panel, which it hides because
     * isPanelVisible is false while locked.
     */
    fun enterLock(): Boolean {
        if (state == OverlayControlChromeState.LOCKED_CLICK_THROUGH) return false
        state = OverlayControlChromeState.LOCKED_CLICK_THROUGH
        return true
    }

    /**
     * restoreExpanded decides whether to reopen, and when reopening, autoHideEnabled picks the
     * open state. Example: restoreExpanded=true with autoHideEnabled=false gives EXPANDED, while
     * restoreExpanded=false gives COLLAPSED whatever the flag.
     */
    fun exitLock(restoreExpanded: Boolean, autoHideEnabled: Boolean): Boolean {
        if (state != OverlayControlChromeState.LOCKED_CLICK_THROUGH) return false
        state = if (!restoreExpanded) {
            OverlayControlChromeState.COLLAPSED
        } else if (autoHideEnabled) {
            OverlayControlChromeState.AUTO_HIDE_PENDING
        } else {
            OverlayControlChromeState.EXPANDED
        }
        return true
    }

    /** Preserve panel state across live config updates (apply in place, do not reset to defaults). */
    fun preserveAcrossLiveUpdate(): OverlayControlChromeState = state

    /**
     * Sets any state without checks or a return value, bypassing the lock rules enforced by the
     * methods above.
     */
    fun force(state: OverlayControlChromeState) {
        this.state = state
    }
}
