/*
 * Fetching the update manifest yields either its raw body or a coded error.
 */
package com.daltabex.app.updater

sealed class ManifestFetchResult {
    data class Ok(val body: String) : ManifestFetchResult()
    data class Err(val code: String, val message: String) : ManifestFetchResult()
}
