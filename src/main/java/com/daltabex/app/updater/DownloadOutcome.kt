/*
 * Outcome of a download: success flag, failure code and message, saved path, and byte counts.
 */
package com.daltabex.app.updater

data class DownloadOutcome(
    val ok: Boolean,
    val code: String? = null,
    val message: String? = null,
    val path: String? = null,
    val bytesDownloaded: Long = 0L,
    val contentLength: Long? = null,
)
