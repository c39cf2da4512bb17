/*
 * Downloads the update manifest as UTF-8 text and reports the outcome as a ManifestFetchResult.
 * Redirects are followed by hand: each Location is resolved against the current URL and must pass
 * UpdateUrlValidator at the top of the loop before it is opened, or else the loop ends in the
 * unapproved-host error.
 */
package com.daltabex.app.updater

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Fetches the raw JSON manifest from an HTTPS URL. Follows up to [maxRedirects] hops,
 * each hop validated as an approved Daltabex HTTPS host.
 */
class UpdateManifestFetcher(
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 15_000,
    private val maxRedirects: Int = 5,
) {
    fun fetch(manifestUrl: String): ManifestFetchResult {
        if (!UpdateUrlValidator.isValidHttpsUrl(manifestUrl)) {
            return ManifestFetchResult.Err(
                "unapproved-host",
                "Manifest URL must be HTTPS on an approved Daltabex host.",
            )
        }
        var url = manifestUrl
        var redirects = 0
        while (UpdateUrlValidator.isValidHttpsUrl(url)) {
            // open runs outside the try, so an exception while creating the connection propagates
            // instead of becoming an "offline" result.
            val conn = open(url)
            try {
                val code = conn.responseCode
                if (code in REDIRECT_CODES) {
                    val next = conn.getHeaderField("Location")
                    // The connection is released before the next hop opens; the finally block also
                    // runs on continue.
                    conn.disconnect()
                    if (next.isNullOrBlank()) {
                        return ManifestFetchResult.Err(
                            "redirect-error",
                            "Manifest request redirected without a Location header.",
                        )
                    }
                    url = resolveRedirect(url, next)
                    // With maxRedirects 5, five hops are followed and a sixth redirect response
                    // returns an error.
                    redirects += 1
                    if (redirects > maxRedirects) {
                        return ManifestFetchResult.Err(
                            "redirect-error",
                            "Too many redirects while fetching the update manifest.",
                        )
                    }
                    continue
                }
                if (code !in 200..299) {
                    return ManifestFetchResult.Err(
                        "manifest-http-error",
                        "Could not fetch update manifest (HTTP $code).",
                    )
                }
                val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
                return ManifestFetchResult.Ok(body)
            } catch (e: Exception) {
                return ManifestFetchResult.Err(
                    "offline",
                    e.message ?: "Unable to reach the update server.",
                )
            } finally {
                conn.disconnect()
            }
        }
        return ManifestFetchResult.Err(
            "unapproved-host",
            "Manifest redirect target is outside approved Daltabex HTTPS hosts.",
        )
    }

    private fun open(urlStr: String): HttpsURLConnection {
        val conn = (URL(urlStr).openConnection() as HttpsURLConnection).apply {
            // Automatic following is off so that each redirect comes back to fetch for host
            // validation.
            instanceFollowRedirects = false
            connectTimeout = connectTimeoutMs
            readTimeout = readTimeoutMs
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "DaltabexAndroidUpdater/1.0")
        }
        return conn
    }

    private fun resolveRedirect(current: String, location: String): String = try {
        URI(current).resolve(location).toString()
    } catch (_: Exception) {
        location
    }

    companion object {
        /**
         * Codes 301, 302, 303, 307 and 308 count as redirects; other non-2xx codes become HTTP
         * errors.
         */
        private val REDIRECT_CODES = setOf(
            HttpURLConnection.HTTP_MOVED_PERM,
            HttpURLConnection.HTTP_MOVED_TEMP,
            HttpURLConnection.HTTP_SEE_OTHER,
            307,
            308,
        )
    }
}
