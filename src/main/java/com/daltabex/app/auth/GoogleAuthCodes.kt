/*
 * Holds the fixed string codes that GoogleAuthErrorMapper attaches to mapped sign-in failures;
 * SUCCESS is the one code here that no mapper path returns.
 */
package com.daltabex.app.auth

/**
 * Error codes reported by native Google sign-in.
 */
object GoogleAuthCodes {
    const val CANCELLED = "cancelled"
    const val NO_CREDENTIAL = "no-credential"
    const val TIMEOUT = "timeout"
    const val NETWORK = "network"
    const val PLAY_SERVICES = "play-services"
    const val CONFIG_ERROR = "config-error"
    const val NO_ACTIVITY = "no-activity"
    const val IN_PROGRESS = "in-progress"
    const val PARSE_ERROR = "parse-error"
    const val NATIVE_ERROR = "native-error"

    const val SUCCESS = "success"
}
