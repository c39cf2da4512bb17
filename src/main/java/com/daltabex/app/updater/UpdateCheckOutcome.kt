/*
 * Reports an update check's status string, any error code or message, the fetched manifest and the
 * installed version.
 */
package com.daltabex.app.updater

data class UpdateCheckOutcome(
    val status: String,
    val code: String? = null,
    val message: String? = null,
    val manifest: UpdateManifest? = null,
    val currentVersionCode: Int,
    val currentVersionName: String,
    val overlayActive: Boolean = false,
)
