/*
 * Parsing the manifest yields either the parsed manifest or a coded error.
 */
package com.daltabex.app.updater

sealed class ManifestParseResult {
    data class Ok(val manifest: UpdateManifest) : ManifestParseResult()
    data class Err(val code: String, val message: String) : ManifestParseResult()
}
