/*
 * Reports a download's success, staged file, byte counts, and an error code or message.
 */
package com.daltabex.app.updater

import java.io.File

data class SecureDownloadResult(
    val ok: Boolean,
    val file: File? = null,
    val bytesDownloaded: Long = 0L,
    val contentLength: Long? = null,
    val code: String? = null,
    val message: String? = null,
)
