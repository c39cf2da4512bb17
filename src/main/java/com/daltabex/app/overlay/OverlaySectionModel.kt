package com.daltabex.app.overlay

/** A titled text section with a stable id. */
data class OverlaySectionModel(
    val id: String,
    val title: String,
    val text: String,
)
