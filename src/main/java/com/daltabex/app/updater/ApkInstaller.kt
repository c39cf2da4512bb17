/*
 * Starts the system package installer for a downloaded APK and reports the result as an
 * InstallLaunchResult instead of throwing. launchInstaller checks the file, then the unknown-apps
 * permission, then turns the file into a content URI and starts an ACTION_VIEW intent, and each
 * failing step returns its own code. When the permission is missing the result sets
 * needsUnknownAppsPermission, and unknownAppsSettingsIntent opens the screen where it can be
 * granted.
 */
package com.daltabex.app.updater

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

/**
 * Launches the Android package installer via [FileProvider].
 */
class ApkInstaller(private val context: Context) {

    /**
     * Below API 26 there is no per-app install permission to check, so this returns true.
     */
    fun canRequestPackageInstalls(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.packageManager.canRequestPackageInstalls()
        } else {
            true
        }
    }

    fun unknownAppsSettingsIntent(): Intent {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    fun launchInstaller(apkFile: File): InstallLaunchResult {
        if (!apkFile.isFile || apkFile.length() <= 0L) {
            return InstallLaunchResult(ok = false, code = "apk-missing", message = "Update file is missing. Please download again.")
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !canRequestPackageInstalls()) {
            return InstallLaunchResult(
                ok = false,
                code = "unknown-apps-permission",
                message = "Allow Penwise to install updates, then try again.",
                needsUnknownAppsPermission = true,
            )
        }

        // The authority must match a FileProvider declared for the app, with the file inside its
        // configured paths; otherwise getUriForFile throws and fileprovider-error is returned.
        val authority = "${context.packageName}.fileprovider"
        val uri = try {
            FileProvider.getUriForFile(context, authority, apkFile)
        } catch (err: Exception) {
            return InstallLaunchResult(
                ok = false,
                code = "fileprovider-error",
                message = err.message ?: "Could not expose update file for installation.",
            )
        }

        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Lets the installer read the content URI through this app's grant.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        return try {
            context.startActivity(installIntent)
            // ok means only that the installer screen was started, not that the install finished.
            InstallLaunchResult(ok = true)
        } catch (err: Exception) {
            InstallLaunchResult(
                ok = false,
                code = "install-launch-failed",
                message = err.message ?: "Could not open the Android package installer.",
            )
        }
    }
}
