/*
 * Describes a release: version, APK URL and SHA-256 digest, notes, mandatory flag, minimum
 * supported version.
 */
package com.daltabex.app.updater

data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val releaseNotes: String,
    val mandatory: Boolean,
    val minimumSupportedVersionCode: Int,
    val publishedAt: String?,
    val apkSizeBytes: Long?,
)
