package com.daltabex.app.auth

import android.content.Context

/**
 * Resolves the Web client ID from the `@string/default_web_client_id` resource.
 * When the resource doesn't exist, `getIdentifier` returns 0 → not configured.
 */
object GoogleAuthWebClientId {

    /**
     * Resolve the configured Web client ID, or null when the resource is absent, blank or still a
     * `YOUR_…` placeholder.
     */
    fun resolve(context: Context): String? {
        val resId = context.resources.getIdentifier(
            "default_web_client_id",
            "string",
            context.packageName,
        )
        if (resId == 0) return null
        // Trimming first makes a whitespace-only value count as empty, and the returned ID has no
        // surrounding spaces.
        val value = context.getString(resId).trim()
        if (value.isEmpty() || value.startsWith("YOUR_")) return null
        return value
    }
}
