/*
 * Checks update URLs and SHA-256 digests from the manifest, returning false rather than throwing
 * on bad input.
 */
package com.daltabex.app.updater

import java.net.URI

object UpdateUrlValidator {

    private val SHA256_HEX = Regex("^[a-fA-F0-9]{64}$")

    fun isValidHttpsUrl(raw: String?): Boolean {
        if (raw.isNullOrBlank()) return false
        return try {
            val uri = URI(raw.trim())
            uri.scheme.equals("https", ignoreCase = true) &&
                !uri.host.isNullOrBlank() &&
                uri.userInfo == null &&
                ApprovedUpdateHosts.isApprovedHost(uri.host)
        } catch (_: Exception) {
            false
        }
    }

    fun isValidSha256(hex: String?): Boolean =
        !hex.isNullOrBlank() && SHA256_HEX.matches(hex.trim())

    fun normalizeSha256(hex: String): String = hex.trim().lowercase()
}
