/*
 * Bundles a script's identity, text, sections and overlay config into one immutable value.
 */
package com.daltabex.app.overlay

data class OverlaySessionModel(
    val scriptId: String,
    val scriptTitle: String,
    val scriptContent: String,
    val sections: List<OverlaySectionModel>,
    val config: OverlayConfigModel
)
