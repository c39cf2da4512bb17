/*
 * Checks a downloaded APK before it is installed and stops at the first failing check. The file
 * must exist and be non-empty. The archive must parse, and its package name must equal
 * EXPECTED_PACKAGE. When that package is already installed, the installed package and the archive
 * must share at least one signing-certificate digest. Each failure returns ApkPackageValidation
 * with a distinct code, and success carries the archive's package name.
 */
package com.daltabex.app.updater

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.security.MessageDigest

object ApkPackageValidator {
    const val EXPECTED_PACKAGE = "com.daltabex.app"

    fun validate(context: Context, apkFile: File): ApkPackageValidation {
        if (!apkFile.isFile || apkFile.length() <= 0L) {
            return ApkPackageValidation(false, code = "apk-missing", message = "Downloaded APK is missing or empty.")
        }

        // The flag must match the SDK branch that signingCertDigests reads.
        // GET_SIGNING_CERTIFICATES fills signingInfo on API 28+, while GET_SIGNATURES fills
        // signatures on older versions.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }

        val archiveInfo = try {
            context.packageManager.getPackageArchiveInfo(apkFile.absolutePath, flags)
        } catch (_: Exception) {
            null
        }

        if (archiveInfo == null) {
            return ApkPackageValidation(false, code = "apk-unreadable", message = "Could not read the downloaded APK package.")
        }

        if (archiveInfo.packageName != EXPECTED_PACKAGE) {
            return ApkPackageValidation(
                false,
                code = "package-mismatch",
                message = "Update package name must be $EXPECTED_PACKAGE.",
                packageName = archiveInfo.packageName,
            )
        }

        // API 33+ needs the PackageInfoFlags overload. A NameNotFoundException yields null, and
        // then only the name check applies.
        val installed = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    EXPECTED_PACKAGE,
                    PackageManager.PackageInfoFlags.of(flags.toLong()),
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(EXPECTED_PACKAGE, flags)
            }
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }

        if (installed != null) {
            val installedDigests = signingCertDigests(installed)
            val archiveDigests = signingCertDigests(archiveInfo)
            if (installedDigests.isNotEmpty() && archiveDigests.isNotEmpty()) {
                // One shared certificate digest is enough. For example, {a, b} installed and {b}
                // in the archive intersect on b and pass.
                val intersect = installedDigests.intersect(archiveDigests)
                if (intersect.isEmpty()) {
                    return ApkPackageValidation(
                        false,
                        code = "signing-mismatch",
                        message = "This update is signed with a different key and cannot replace the installed app. " +
                            "Install the website APK that matches your current signing key.",
                        packageName = archiveInfo.packageName,
                    )
                }
            }
        }

        return ApkPackageValidation(true, packageName = archiveInfo.packageName)
    }

    private fun signingCertDigests(info: PackageInfo): Set<String> {
        val digests = mutableSetOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = info.signingInfo ?: return digests
            // With several signers, the current content signers are used. Otherwise the
            // certificate history is used, so a key that was rotated in earlier still matches. A
            // null signingInfo yields an empty set.
            val signers = when {
                signingInfo.hasMultipleSigners() -> signingInfo.apkContentsSigners
                else -> signingInfo.signingCertificateHistory
            }
            for (sig in signers) {
                digests.add(sha256Hex(sig.toByteArray()))
            }
        } else {
            @Suppress("DEPRECATION")
            val signatures = info.signatures ?: return digests
            for (sig in signatures) {
                digests.add(sha256Hex(sig.toByteArray()))
            }
        }
        return digests
    }

    private fun sha256Hex(bytes: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        md.update(bytes)
        // Java's formatter treats a negative Byte as unsigned, so -1 becomes "ff". The 32 digest
        // bytes give 64 lowercase hex characters.
        return md.digest().joinToString("") { b -> "%02x".format(b) }
    }
}
