/*
 * Installer launch outcome, including whether the unknown-apps permission must be granted first.
 */
package com.daltabex.app.updater

data class InstallLaunchResult(
    val ok: Boolean,
    val code: String? = null,
    val message: String? = null,
    val needsUnknownAppsPermission: Boolean = false,
)
