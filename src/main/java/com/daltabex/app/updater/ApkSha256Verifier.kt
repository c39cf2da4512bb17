/*
 * Computes a file's SHA-256 as lowercase hex by streaming it in buffer-sized chunks, so the whole
 * file is never held in memory. matches compares that digest with an expected value.
 */
package com.daltabex.app.updater

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

object ApkSha256Verifier {

    fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
    }

    fun matches(file: File, expectedSha256: String): Boolean {
        if (!file.isFile || !file.exists()) return false
        if (!UpdateUrlValidator.isValidSha256(expectedSha256)) return false
        val actual = sha256Hex(file)
        // An invalid expected value fails before any hashing. The computed side is always
        // lowercase hex, so a match needs normalizeSha256 to produce the same form.
        return actual == UpdateUrlValidator.normalizeSha256(expectedSha256)
    }
}
