package com.daltabex.app.overlay

/** One screen slot for overlay geometry; Int.MIN_VALUE marks an unset position. */
data class OverlayGeometrySlot(
    val x: Int = Int.MIN_VALUE,
    val y: Int = Int.MIN_VALUE,
    val widthDp: Int = 0,
    val heightDp: Int = 0,
) {
    /**
     * Int.MIN_VALUE is the unset marker, so zero and negative positions count as set.
     */
    val hasPosition: Boolean
        get() = x != Int.MIN_VALUE &&
            y != Int.MIN_VALUE

    val hasSize: Boolean
        get() = widthDp >= 140 &&
            heightDp >= 90
}
