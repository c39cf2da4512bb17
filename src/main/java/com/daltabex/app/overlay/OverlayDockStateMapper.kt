/*
 * Converts between presentation and dock states, but the conversion loses information. Both
 * READING and TOUCH_THROUGH map to COLLAPSED, and COLLAPSED maps back to READING, so a
 * TOUCH_THROUGH round trip comes back as READING and HIDDEN yields null.
 */
package com.daltabex.app.overlay

/**
 * Maps [OverlayDockState] ↔ runtime [OverlayPresentationState].
 */
object OverlayDockStateMapper {
    fun fromPresentation(state: OverlayPresentationState): OverlayDockState? =
        when (state) {
            OverlayPresentationState.CONTROLS_OPEN -> OverlayDockState.EXPANDED

            OverlayPresentationState.READING,
            OverlayPresentationState.TOUCH_THROUGH,
            -> OverlayDockState.COLLAPSED

            // Hidden has no dock representation.
            OverlayPresentationState.HIDDEN -> null
        }

    fun toPresentation(dock: OverlayDockState): OverlayPresentationState =
        when (dock) {
            OverlayDockState.EXPANDED -> OverlayPresentationState.CONTROLS_OPEN
            OverlayDockState.COLLAPSED -> OverlayPresentationState.READING
        }
}
