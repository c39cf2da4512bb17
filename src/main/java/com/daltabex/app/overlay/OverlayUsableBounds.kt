/*
 * Describes the overlay's pixel size and insets; landscape means strictly wider than tall.
 */
package com.daltabex.app.overlay

data class OverlayUsableBounds(
    val widthPx: Int,
    val heightPx: Int,
    val insetLeft: Int,
    val insetTop: Int,
    val insetRight: Int,
    val insetBottom: Int
) {
    val isLandscape: Boolean
        get() = widthPx > heightPx
}
