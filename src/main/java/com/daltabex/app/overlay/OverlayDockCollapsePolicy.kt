package com.daltabex.app.overlay

/**
 * Dock policy: only explicit edge/collapse-icon taps toggle edge-dock mode.
 * Everything else must preserve the current [OverlayDockState].
 */
object OverlayDockCollapsePolicy {
    /** Edge favicon tap → [OverlayDockState.EXPANDED]. */
    fun onEdgeExpandTap(): OverlayDockState = OverlayDockState.EXPANDED

    /** Bottom collapse-icon tap → [OverlayDockState.COLLAPSED]. */
    fun onBottomCollapseTap(): OverlayDockState = OverlayDockState.COLLAPSED

    /** Non-explicit events never collapse the dock. */
    fun mayCollapseFromPlayback(): Boolean = false

    /**
     * All of these return false, so the session's event hooks never call collapseFromBottom.
     * Switching one to true makes that event collapse the dock.
     */
    fun mayCollapseFromAutoscrollTick(): Boolean = false

    fun mayCollapseFromReadingSurfaceAutoHide(): Boolean = false

    fun mayCollapseFromSettingsOpenOrClose(): Boolean = false

    fun mayCollapseFromConfigUpdate(): Boolean = false

    fun mayCollapseFromOrientationOrResize(): Boolean = false

    /** Delayed timers must never collapse dock mode. */
    fun mayAutoCollapseFromTimer(): Boolean = false

    /**
     * Presentation to return to after Settings: touch-through stays, hidden becomes reading,
     * reading and open controls come back with controls open.
     */
    fun presentationAfterSettingsDone(previous: OverlayPresentationState): OverlayPresentationState =
        when (previous) {
            OverlayPresentationState.TOUCH_THROUGH -> OverlayPresentationState.TOUCH_THROUGH
            OverlayPresentationState.HIDDEN -> OverlayPresentationState.READING
            // READING also comes back with controls open. Only a HIDDEN previous state lands in
            // READING.
            OverlayPresentationState.CONTROLS_OPEN,
            OverlayPresentationState.READING,
            -> OverlayPresentationState.CONTROLS_OPEN
        }
}
