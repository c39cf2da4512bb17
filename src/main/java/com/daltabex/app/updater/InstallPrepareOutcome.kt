package com.daltabex.app.updater

/**
 * Outcome of preparing an APK install, carrying the local APK path when
 * the preparation succeeded.
 */
data class InstallPrepareOutcome(
    val ok: Boolean,
    val code: String? = null,
    val message: String? = null,
    val needsUnknownAppsPermission: Boolean = false,
    val apkPath: String? = null,
)
