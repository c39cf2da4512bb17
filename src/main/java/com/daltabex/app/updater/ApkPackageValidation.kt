/*
 * Result of checking a downloaded APK: failure code, message and package name.
 */
package com.daltabex.app.updater

data class ApkPackageValidation(
    val ok: Boolean,
    val code: String? = null,
    val message: String? = null,
    val packageName: String? = null,
)
