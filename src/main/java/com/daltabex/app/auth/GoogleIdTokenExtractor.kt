package com.daltabex.app.auth

/**
 * Credential-type guard for native Google sign-in.
 *
 * Only a credential whose custom type string is [TYPE_GOOGLE_ID_TOKEN_CREDENTIAL] yields a token;
 * any other credential type must NOT be treated as success.
 */
object GoogleIdTokenExtractor {

    const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
        "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"

    /**
     * Extract the ID token from a credential, guarded by its type. Returns null when the type is not a
     * Google ID token credential OR the parsed token is missing/blank.
     *
     * @param type the credential's custom type string.
     * @param parseToken lazily parses the ID token; invoked only when the type matches.
     */
    fun extract(type: String, parseToken: () -> String?): String? {
        // The type check comes first, so parseToken never runs for other credential types.
        if (type != TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) return null
        // The token is trimmed, and a token made only of whitespace counts as missing.
        return parseToken()?.trim()?.takeIf { it.isNotEmpty() }
    }
}
