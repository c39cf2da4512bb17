package com.daltabex.app.overlay

/** Overlay window position and size. */
data class OverlayBoundsModel(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
)
