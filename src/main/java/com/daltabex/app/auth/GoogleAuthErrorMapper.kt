/*
 * Turns a native Google sign-in failure into a MappedError that carries one of the GoogleAuthCodes
 * strings and a message fit to show the user. fromThrowable classifies a Throwable by searching
 * its class name and lowercased message for keywords. The four fixed factories cover failures that
 * are reported without any exception.
 */
package com.daltabex.app.auth

/**
 * Maps native Google auth failures to a stable code + user-safe message.
 * Codes are those in GoogleAuthCodes.
 */
object GoogleAuthErrorMapper {

    /**
     * cancelled is true only for the CANCELLED mapping, so callers can tell a user dismissal apart
     * from a real failure.
     */
    data class MappedError(
        val code: String,
        val message: String,
        val cancelled: Boolean = false,
    )

    fun fromThrowable(error: Throwable?): MappedError {
        /**
         * A null error still yields the generic NATIVE_ERROR result instead of throwing.
         */
        if (error == null) {
            return MappedError(GoogleAuthCodes.NATIVE_ERROR, "Google sign-in failed. Try again.")
        }

        val cls = error.javaClass.name
        /**
         * The message is lowercased once, so each lowercase msg keyword below matches whatever its
         * original case; a null message becomes empty and matches nothing.
         */
        val msg = error.message.orEmpty().lowercase()
        val combined = "$cls $msg"

        /**
         * Branch order settles ties because the first match wins: a message such as "network
         * request timed out" maps to TIMEOUT, not NETWORK.
         */
        return when {
            cls.contains("Timeout", ignoreCase = true) ||
                msg.contains("timed out") ||
                msg.contains("timeout") ->
                MappedError(
                    GoogleAuthCodes.TIMEOUT,
                    "Google sign-in timed out. Check your connection and try again.",
                )

            cls.contains("Cancellation", ignoreCase = true) ||
                cls.contains("Canceled", ignoreCase = true) ||
                msg.contains("cancel") ||
                msg.contains("canceled") ||
                msg.contains("cancelled") ->
                MappedError(GoogleAuthCodes.CANCELLED, "Google sign-in was cancelled.", cancelled = true)

            cls.contains("NoCredential", ignoreCase = true) ||
                msg.contains("no credentials") ||
                msg.contains("no credential") ->
                MappedError(
                    GoogleAuthCodes.NO_CREDENTIAL,
                    "No Google account is available to sign in.",
                )

            // These checks search combined, so a keyword may come from either the class name or
            // the message. The class part keeps its original case, so these lowercase keywords
            // match it only when spelled in lowercase; GooglePlayServices is tested separately,
            // ignoring case.
            combined.contains("play services") ||
                combined.contains("google play") ||
                combined.contains("service_missing") ||
                combined.contains("service_invalid") ||
                combined.contains("service_disabled") ||
                combined.contains("service_version_update_required") ||
                cls.contains("GooglePlayServices", ignoreCase = true) ->
                MappedError(
                    GoogleAuthCodes.PLAY_SERVICES,
                    "Google Play Services is missing or needs an update.",
                )

            combined.contains("network") ||
                combined.contains("unreachable") ||
                combined.contains("connection") ->
                MappedError(
                    GoogleAuthCodes.NETWORK,
                    "Network unavailable. Check your connection and try again.",
                )

            // This is reached only after the network checks, so a "parsing" message that also
            // mentions "connection" yields NETWORK.
            cls.contains("GoogleIdTokenParsing", ignoreCase = true) ||
                msg.contains("parsing") ->
                MappedError(
                    GoogleAuthCodes.PARSE_ERROR,
                    "Google sign-in returned an unreadable credential.",
                )

            else ->
                MappedError(GoogleAuthCodes.NATIVE_ERROR, "Google sign-in failed. Try again.")
        }
    }

    /**
     * The factories below need no Throwable; timeout() returns the same code and message as the
     * timeout branch of fromThrowable.
     */
    fun configMissingWebClientId() = MappedError(
        GoogleAuthCodes.CONFIG_ERROR,
        "Google Sign-In is not configured for this Android build yet.",
    )

    fun noActivity() = MappedError(
        GoogleAuthCodes.NO_ACTIVITY,
        "Google sign-in requires an active screen. Try again.",
    )

    fun concurrentRequest() = MappedError(
        GoogleAuthCodes.IN_PROGRESS,
        "Google sign-in is already in progress.",
    )

    fun timeout() = MappedError(
        GoogleAuthCodes.TIMEOUT,
        "Google sign-in timed out. Check your connection and try again.",
    )
}
