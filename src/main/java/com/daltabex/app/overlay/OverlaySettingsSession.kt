/*
 * Tracks one open-to-close cycle of the settings panel. open records the presentation and playback
 * state to restore, and close hands them back in a CloseResult before resetting. While the panel
 * is open, a pending reveal animation is compared with the active one, together with a sticky
 * flag, to decide whether the overlay must be relaunched. A relaunch runs as beginRelaunch
 * followed by either completeRelaunch, which promotes the pending value, or cancelRelaunchAttempt,
 * which allows a later retry. forceClosed resets the same state without producing a result.
 */
package com.daltabex.app.overlay

class OverlaySettingsSession {
    data class CloseResult(
        val restorePresentation: OverlayPresentationState,
        val resumePlayback: Boolean,
        val hadRelaunchPending: Boolean
    )

    var isOpen: Boolean = false
        private set

    var relaunchInFlight: Boolean = false
        private set

    /**
     * Forces a relaunch even when the pending and active animations match. It is set only while
     * open and cleared by promotion, clearRelaunchRequired, close or forceClosed.
     */
    private var stickyRelaunch: Boolean = false

    var wasPlaying: Boolean = false
        private set

    var previousPresentation: OverlayPresentationState = OverlayPresentationState.CONTROLS_OPEN
        private set

    var activeRevealAnimation: String = OverlaySettingsDefaults.canonical().autoHideReveal
        private set

    var pendingRevealAnimation: String = OverlaySettingsDefaults.canonical().autoHideReveal
        private set

    val openedRevealAnimation: String
        get() = activeRevealAnimation

    /**
     * Example: opened with "fade", setting pending to "slide" makes this true; after
     * completeRelaunch both are "slide" and it is false again. It reads false whenever the panel
     * is closed.
     */
    val relaunchRequired: Boolean
        get() = isOpen && (pendingRevealAnimation != activeRevealAnimation || stickyRelaunch)

    val canApplyRelaunch: Boolean
        get() = relaunchRequired && !relaunchInFlight

    fun open(
        fromPresentation: OverlayPresentationState,
        playing: Boolean,
        revealAnimation: String
    ): Boolean {
        // Refuses a second open and any open from HIDDEN, returning false with no state changed.
        if (isOpen || fromPresentation == OverlayPresentationState.HIDDEN) {
            return false
        }
        isOpen = true
        previousPresentation = fromPresentation
        wasPlaying = playing
        relaunchInFlight = false
        activeRevealAnimation = OverlaySettingsDefaults.clampRevealAnimation(revealAnimation)
        // Pending starts equal to the normalized active value, so nothing needs relaunching right
        // after opening.
        pendingRevealAnimation = activeRevealAnimation
        return true
    }

    fun setPendingRevealAnimation(revealAnimation: String) {
        if (!isOpen) {
            return
        }
        pendingRevealAnimation = OverlaySettingsDefaults.clampRevealAnimation(revealAnimation)
    }

    fun onRevealAnimationChanged(revealAnimation: String) {
        setPendingRevealAnimation(revealAnimation)
    }

    fun markRelaunchRequired() {
        if (!isOpen) {
            return
        }
        stickyRelaunch = true
    }

    fun clearRelaunchRequired() {
        stickyRelaunch = false
        if (isOpen) {
            pendingRevealAnimation = activeRevealAnimation
        }
    }

    fun beginRelaunch(): Boolean {
        // Fails when no relaunch is needed or one is already in flight, so relaunches cannot
        // overlap.
        if (!canApplyRelaunch) {
            return false
        }
        relaunchInFlight = true
        return true
    }

    fun promotePendingRevealAnimation() {
        activeRevealAnimation = pendingRevealAnimation
        stickyRelaunch = false
    }

    fun completeRelaunch() {
        promotePendingRevealAnimation()
        relaunchInFlight = false
    }

    fun cancelRelaunchAttempt() {
        relaunchInFlight = false
    }

    fun close(discardPendingReveal: Boolean = true): CloseResult? {
        if (!isOpen) {
            return null
        }
        // hadRelaunchPending is read before the pending value is discarded and before isOpen is
        // cleared. After that point relaunchRequired would read false.
        val result = CloseResult(
            restorePresentation = previousPresentation,
            resumePlayback = wasPlaying,
            hadRelaunchPending = relaunchRequired
        )
        // Passing false keeps the pending animation readable after close, but the next open
        // overwrites it with the active value.
        if (discardPendingReveal) {
            pendingRevealAnimation = activeRevealAnimation
        }
        isOpen = false
        wasPlaying = false
        stickyRelaunch = false
        relaunchInFlight = false
        previousPresentation = OverlayPresentationState.CONTROLS_OPEN
        return result
    }

    fun forceClosed() {
        isOpen = false
        wasPlaying = false
        stickyRelaunch = false
        relaunchInFlight = false
        pendingRevealAnimation = activeRevealAnimation
        previousPresentation = OverlayPresentationState.CONTROLS_OPEN
    }
}
