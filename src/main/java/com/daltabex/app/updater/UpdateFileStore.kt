/*
 * Maps each update version code to an APK path in a cache subdirectory and removes staged files. A
 * download in progress also has a .partial sibling, and cleanupStale and deleteApk rebuild both
 * names by hand, so the pattern in apkFile must be changed in all three places.
 */
package com.daltabex.app.updater

import android.content.Context
import java.io.File

/** APK staging under app cache. */
object UpdateFileStore {
    private const val DIR_NAME = "apk-updates"

    fun updatesDir(context: Context): File =
        File(context.applicationContext.cacheDir, DIR_NAME)

    fun apkFile(context: Context, versionCode: Int): File =
        File(updatesDir(context), "daltabex-update-$versionCode.apk")

    fun cleanupStale(context: Context, keepVersionCode: Int? = null) {
        val dir = updatesDir(context)
        if (!dir.isDirectory) return
        // Only bare names are compared: keepVersionCode 42 keeps daltabex-update-42.apk and
        // daltabex-update-42.apk.partial.
        val keepApk = keepVersionCode?.let { File(dir, "daltabex-update-$it.apk").name }
        val keepPartial = keepVersionCode?.let { File(dir, "daltabex-update-$it.apk.partial").name }
        dir.listFiles()?.forEach { f ->
            if (!f.isFile) return@forEach
            // A null keepVersionCode keeps nothing, so every regular file is deleted;
            // subdirectories are skipped.
            val keep =
                keepApk != null && (f.name == keepApk || f.name == keepPartial)
            if (!keep) f.delete()
        }
    }

    fun deleteApk(context: Context, versionCode: Int) {
        // Delete results are ignored, so absent files are no error.
        apkFile(context, versionCode).delete()
        File(updatesDir(context), "daltabex-update-$versionCode.apk.partial").delete()
    }
}
