/*
 * Holds the edge dock state and changes it on explicit edge-expand and bottom-collapse taps, and
 * on Settings opening or closing, which force EXPANDED. Every other handler asks
 * OverlayDockCollapsePolicy first, and because each of those checks returns false, playback,
 * autoscroll, reading auto-hide, config, orientation and timer events leave the state unchanged.
 * Delayed collapse is keyed by a token from OverlayAutoMinimizeGate, and invalidatePendingCollapse
 * clears the armed flag and stored token on every explicit change.
 */
package com.daltabex.app.overlay

/**
 * Explicit edge dock engine — syncs with presentation states without
 * automatic collapse from production gesture policies.
 */
class OverlayDockSession(initial: OverlayDockState = OverlayDockState.EXPANDED) {
    var state: OverlayDockState = initial
        private set

    /**
     * Always true, because the edge favicon shows in both dock states.
     */
    val edgeFaviconVisible: Boolean
        get() = true

    val isExpanded: Boolean get() = state == OverlayDockState.EXPANDED

    val isCollapsed: Boolean get() = state == OverlayDockState.COLLAPSED

    /** Whether a scheduled collapse timer is armed. */
    var collapseTimerArmed: Boolean = false
        private set

    private val gate = OverlayAutoMinimizeGate()
    private var pendingCollapseToken: Int = 0

    /**
     * Clears any pending collapse before changing state, so a timer scheduled earlier does not
     * stay armed; collapseFromBottom does the same.
     */
    fun expandFromEdge(): OverlayDockState {
        invalidatePendingCollapse()
        state = OverlayDockCollapsePolicy.onEdgeExpandTap()
        return state
    }

    fun collapseFromBottom(): OverlayDockState {
        invalidatePendingCollapse()
        state = OverlayDockCollapsePolicy.onBottomCollapseTap()
        return state
    }

    /** Arms delayed collapse timer — no-op for dock mode. */
    fun tryScheduleAutoCollapse(): Boolean {
        // Because the policy check returns false, this branch always runs. It clears any pending
        // token and returns false, and collapseTimerArmed stays false.
        if (!OverlayDockCollapsePolicy.mayAutoCollapseFromTimer()) {
            invalidatePendingCollapse()
            return false
        }
        pendingCollapseToken = gate.nextToken()
        collapseTimerArmed = true
        return true
    }

    fun onPlaybackStarted() {
        if (OverlayDockCollapsePolicy.mayCollapseFromPlayback()) collapseFromBottom()
    }

    fun onAutoscrollTick() {
        if (OverlayDockCollapsePolicy.mayCollapseFromAutoscrollTick()) collapseFromBottom()
    }

    fun onReadingSurfaceAutoHide() {
        if (OverlayDockCollapsePolicy.mayCollapseFromReadingSurfaceAutoHide()) collapseFromBottom()
    }

    fun onSettingsOpened() {
        // Settings must never collapse; leaves dock expanded until explicit toggle.
        if (state != OverlayDockState.EXPANDED) {
            state = OverlayDockState.EXPANDED
        }
        // Runs even when the dock was already EXPANDED, so opening Settings always drops a pending
        // collapse.
        invalidatePendingCollapse()
    }

    fun onSettingsClosed() {
        // The policy check is false, so closing Settings also forces EXPANDED and clears the
        // pending collapse, whatever the state was before.
        if (!OverlayDockCollapsePolicy.mayCollapseFromSettingsOpenOrClose()) {
            state = OverlayDockState.EXPANDED
            invalidatePendingCollapse()
        }
    }

    fun onConfigUpdated() {
        if (OverlayDockCollapsePolicy.mayCollapseFromConfigUpdate()) collapseFromBottom()
    }

    fun onOrientationOrResize() {
        if (OverlayDockCollapsePolicy.mayCollapseFromOrientationOrResize()) collapseFromBottom()
    }

    /** Runs a delayed collapse callback; stale tokens are ignored. */
    fun fireDelayedCollapseCallback(token: Int): Boolean {
        // Three checks run in order: the token must pass gate.isCurrent, the timer policy must
        // allow it, and the dock must be EXPANDED. Because mayAutoCollapseFromTimer returns false,
        // even a token that passes the gate returns false here.
        if (!gate.isCurrent(token)) return false
        if (!OverlayDockCollapsePolicy.mayAutoCollapseFromTimer()) return false
        if (state != OverlayDockState.EXPANDED) return false
        state = OverlayDockState.COLLAPSED
        collapseTimerArmed = false
        return true
    }

    /**
     * Reads 0 after any invalidation, because invalidatePendingCollapse resets the stored token to
     * 0.
     */
    fun currentCollapseToken(): Int = pendingCollapseToken

    /**
     * Issues a token, then calls expandFromEdge, which calls gate.cancel() and resets the stored
     * token to 0. The returned value therefore no longer matches currentCollapseToken.
     */
    fun captureStaleCollapseToken(): Int {
        pendingCollapseToken = gate.nextToken()
        val token = pendingCollapseToken
        // Expanding invalidates the token just issued, leaving it stale.
        expandFromEdge()
        return token
    }

    private fun invalidatePendingCollapse() {
        gate.cancel()
        collapseTimerArmed = false
        pendingCollapseToken = 0
    }
}
