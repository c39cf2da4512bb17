/*
 * Keeps the updater's last check time and dismissed version code in a private SharedPreferences
 * file, writing each change asynchronously with apply.
 */
package com.daltabex.app.updater

import android.content.Context
import android.content.SharedPreferences

class UpdatePreferencesStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Reads 0 when no check has been stored.
     */
    var lastCheckAtMs: Long
        get() = prefs.getLong(KEY_LAST_CHECK_AT, 0L)
        set(value) {
            prefs.edit().putLong(KEY_LAST_CHECK_AT, value).apply()
        }

    var dismissedVersionCode: Int
        get() = prefs.getInt(KEY_DISMISSED_VERSION, 0)
        set(value) {
            prefs.edit().putInt(KEY_DISMISSED_VERSION, value).apply()
        }

    fun clearDismissedVersionCode() {
        // Removing the key makes dismissedVersionCode read as 0 again, the same as never
        // dismissed.
        prefs.edit().remove(KEY_DISMISSED_VERSION).apply()
    }

    companion object {
        private const val PREFS = "daltabex_apk_updater"
        private const val KEY_LAST_CHECK_AT = "last_check_at_ms"
        private const val KEY_DISMISSED_VERSION = "dismissed_version_code"
        /**
         * One day, 86,400,000 ms.
         */
        const val CHECK_INTERVAL_MS: Long = 24 * 60 * 60 * 1000L
    }
}
