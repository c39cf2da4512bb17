/*
 * Downloads an update APK over HTTPS, following redirects by hand, and reports every outcome as a
 * SecureDownloadResult instead of throwing. download is the only entry point. It checks each URL
 * it requests with UpdateUrlValidator and gets the APK location and stale-file cleanup from
 * UpdateFileStore. Each hop opens a fresh connection through openConnection, and resolveRedirect
 * turns relative Location headers into absolute URLs. Once the partial file has been named, every
 * failure path deletes it.
 */
package com.daltabex.app.updater

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Secure HTTPS APK download into the updater's cache directory.
 *
 * Flow:
 *   1. Validate the approved [apkUrl].
 *   2. Create the updates cache directory if needed and clean stale APKs.
 *   3. Stream into a ``.partial`` file; on 2xx rename it to the target APK file.
 *
 * Handles bounded redirects (3xx) when every hop is an approved HTTPS host.
 */
class SecureApkDownloader(
    private val context: Context,
    private val connectTimeoutMs: Int = 20_000,
    private val readTimeoutMs: Int = 60_000,
    private val maxRedirects: Int = 5,
) {

    /**
     * Returns ok with the target file on success. onProgress runs after each chunk is written,
     * with the running byte count and the server's length, or null when the length is unknown.
     */
    fun download(
        apkUrl: String,
        versionCode: Int,
        onProgress: ((downloadedBytes: Long, totalBytes: Long?) -> Unit)? = null,
    ): SecureDownloadResult {
        // The initial URL is checked before any disk work, so a rejected URL leaves the cache
        // untouched.
        if (!UpdateUrlValidator.isValidHttpsUrl(apkUrl)) {
            return SecureDownloadResult(
                ok = false,
                code = "unapproved-host",
                message = "APK URL is not an approved HTTPS Daltabex host.",
            )
        }

        val dir = UpdateFileStore.updatesDir(context)
        if (!dir.exists() && !dir.mkdirs()) {
            return SecureDownloadResult(
                ok = false,
                code = "storage-error",
                message = "Could not create update cache directory.",
            )
        }

        // cleanupStale gets the versionCode being downloaded. Any leftover target or partial file
        // for it is then deleted, so the stream starts from an empty file.
        UpdateFileStore.cleanupStale(context, versionCode)
        val target = UpdateFileStore.apkFile(context, versionCode)
        if (target.exists()) {
            target.delete()
        }
        // The partial file sits next to the target, so the final rename stays within the same
        // directory.
        val partial = File(target.parentFile, target.name + ".partial")
        if (partial.exists()) {
            partial.delete()
        }

        var currentUrl = apkUrl
        var hops = 0
        while (true) {
            // Checked on every iteration, so each redirect target must pass the same validation as
            // the original URL.
            if (!UpdateUrlValidator.isValidHttpsUrl(currentUrl)) {
                partial.delete()
                return SecureDownloadResult(
                    ok = false,
                    code = "unapproved-host",
                    message = "Redirect target is outside approved Daltabex HTTPS hosts.",
                )
            }

            val conn = openConnection(currentUrl)
            try {
                // Reading responseCode sends the request; network errors thrown here fall into the
                // catch below.
                val code = conn.responseCode
                if (code in REDIRECT_CODES) {
                    val location = conn.getHeaderField("Location")
                    if (location.isNullOrBlank()) {
                        partial.delete()
                        return SecureDownloadResult(
                            ok = false,
                            code = "redirect-error",
                            message = "Update download redirected without a Location header.",
                        )
                    }
                    // hops counts followed redirects. With the default maxRedirects of 5, the
                    // sixth redirect response fails instead of being followed.
                    currentUrl = resolveRedirect(currentUrl, location)
                    hops++
                    if (hops > maxRedirects) {
                        partial.delete()
                        return SecureDownloadResult(
                            ok = false,
                            code = "redirect-error",
                            message = "Too many redirects while downloading the update.",
                        )
                    }
                    // The finally block still runs on continue, so this hop is disconnected before
                    // the next one opens.
                    continue
                }
                // Any status outside 2xx that is not a listed redirect fails the download.
                if (code !in 200..299) {
                    partial.delete()
                    return SecureDownloadResult(
                        ok = false,
                        code = "download-http-error",
                        message = "Update download failed (HTTP $code).",
                    )
                }

                // contentLengthLong is -1 when the server sends no length; takeIf maps that, and a
                // zero length, to null.
                val contentLength = conn.contentLengthLong.takeIf { it > 0 }
                var downloaded = 0L
                conn.inputStream.use { input ->
                    FileOutputStream(partial).use { out ->
                        val buf = ByteArray(8192)
                        while (true) {
                            val read = input.read(buf)
                            // read returns -1 at end of stream; a zero return also ends the loop.
                            if (read <= 0) break
                            out.write(buf, 0, read)
                            downloaded += read
                            onProgress?.invoke(downloaded, contentLength)
                        }
                        out.flush()
                    }
                }

                // If the rename fails, the bytes are copied and the partial file is removed; copy
                // errors reach the catch below.
                if (!partial.renameTo(target)) {
                    partial.copyTo(target, overwrite = true)
                    partial.delete()
                }

                // When no length is known, the byte count is reported instead: for example,
                // 1048576 bytes read gives a contentLength of 1048576.
                return SecureDownloadResult(
                    ok = true,
                    file = target,
                    bytesDownloaded = downloaded,
                    contentLength = contentLength ?: downloaded,
                    code = null,
                    message = null,
                )
            } catch (e: Exception) {
                // Any exception, including I/O errors during read, copy or rename, becomes a
                // download-failed result.
                partial.delete()
                return SecureDownloadResult(
                    ok = false,
                    code = "download-failed",
                    message = e.message ?: "Update download failed.",
                )
            } finally {
                conn.disconnect()
            }
        }
    }

    private fun openConnection(url: String): HttpsURLConnection {
        val conn = URL(url).openConnection() as HttpsURLConnection
        // Redirects are followed by hand so each Location can be validated before it is requested.
        conn.instanceFollowRedirects = false
        conn.connectTimeout = connectTimeoutMs
        conn.readTimeout = readTimeoutMs
        conn.requestMethod = "GET"
        conn.setRequestProperty("Accept", "application/vnd.android.package-archive,*/*")
        conn.setRequestProperty("User-Agent", "DaltabexAndroidUpdater/1.0")
        return conn
    }

    private fun resolveRedirect(current: String, location: String): String {
        return try {
            URI(current).resolve(location).toString()
        } catch (e: Exception) {
            location
        }
    }

    companion object {
        /**
         * 304 is absent, so a Not Modified reply is treated as an HTTP error.
         */
        private val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)
    }
}
