/*
 * Turns raw manifest JSON into an UpdateManifest, checking required fields in order and returning
 * the first failure as a ManifestParseResult.Err with its code and message. Optional fields fall
 * back to defaults or null instead of failing.
 */
package com.daltabex.app.updater

import org.json.JSONObject

object UpdateManifestParser {

    fun parse(raw: String?): ManifestParseResult {
        if (raw.isNullOrBlank()) {
            return ManifestParseResult.Err("invalid-manifest", "Empty update manifest.")
        }
        val root = try {
            JSONObject(raw)
        } catch (_: Exception) {
            return ManifestParseResult.Err("invalid-manifest", "Malformed update manifest JSON.")
        }

        // A missing or unusable versionCode defaults to -1 and fails the positive check, as do 0
        // and negatives.
        val versionCode = root.optInt("versionCode", -1)
        if (versionCode < 1) {
            return ManifestParseResult.Err("invalid-manifest", "versionCode must be a positive integer.")
        }

        val versionName = root.optString("versionName", "").trim()
        if (versionName.isEmpty()) {
            return ManifestParseResult.Err("invalid-manifest", "versionName is required.")
        }

        val apkUrl = root.optString("apkUrl", "").trim()
        // apkUrl is held to the same HTTPS and approved-host rule as the manifest URL; an empty
        // string fails it.
        if (!UpdateUrlValidator.isValidHttpsUrl(apkUrl)) {
            return ManifestParseResult.Err(
                "unapproved-host",
                "apkUrl must be HTTPS on an approved Daltabex host.",
            )
        }

        val sha256 = root.optString("sha256", "").trim()
        if (!UpdateUrlValidator.isValidSha256(sha256)) {
            return ManifestParseResult.Err("invalid-manifest", "sha256 must be a 64-character hex digest.")
        }

        val releaseNotes = root.optString("releaseNotes", "").trim()
        val mandatory = root.optBoolean("mandatory", false)
        // An absent minimum defaults to 1, so it never forces an update when the installed version
        // code is valid.
        val minimum = root.optInt("minimumSupportedVersionCode", 1)
        if (minimum < 1) {
            return ManifestParseResult.Err(
                "invalid-manifest",
                "minimumSupportedVersionCode must be a positive integer.",
            )
        }

        // A blank, null or absent publishedAt is stored as null.
        val publishedAt =
            if (root.isNull("publishedAt")) null else root.optString("publishedAt", "").trim().ifEmpty { null }

        var apkSizeBytes: Long? = null
        if (root.has("apkSizeBytes") && !root.isNull("apkSizeBytes")) {
            // A non-numeric value yields -1; it, zero and negatives all leave apkSizeBytes null
            // rather than failing the parse.
            val size = root.optLong("apkSizeBytes", -1L)
            if (size > 0L) {
                apkSizeBytes = size
            }
        }

        return ManifestParseResult.Ok(
            UpdateManifest(
                versionCode = versionCode,
                versionName = versionName,
                apkUrl = apkUrl,
                sha256 = UpdateUrlValidator.normalizeSha256(sha256),
                releaseNotes = releaseNotes,
                mandatory = mandatory,
                minimumSupportedVersionCode = minimum,
                publishedAt = publishedAt,
                apkSizeBytes = apkSizeBytes,
            ),
        )
    }
}
