/*
 * Plain JUnit tests, with no Android runner, for two helpers of the auth plugin.
 * GoogleAuthErrorMapper turns a Throwable, or null, into a code and a cancelled flag.
 * GoogleIdTokenExtractor returns a trimmed token only for the ID-token credential type and a
 * non-blank value.
 */
package com.daltabex.app.auth

import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GoogleAuthRulesTest {
    @Test
    fun errorMapperTakesTheFirstMatchingBranch() {
        // Several messages also contain words of another case, such as a no-credential error that
        // says cancelled, or a cancellation that says timed out. The expected code shows which
        // branch wins for each, and null falls through to NATIVE_ERROR.
        val cases = listOf(
            GetCredentialCancellationException("request timed out") to GoogleAuthCodes.TIMEOUT,
            NoCredentialException("cancelled by the user") to GoogleAuthCodes.CANCELLED,
            NoCredentialException("google play services missing") to GoogleAuthCodes.NO_CREDENTIAL,
            IllegalStateException("Google Play network error") to GoogleAuthCodes.PLAY_SERVICES,
            GoogleIdTokenParsingException(IOException("connection reset")) to GoogleAuthCodes.NETWORK,
            GoogleIdTokenParsingException(IllegalArgumentException("bad token")) to GoogleAuthCodes.PARSE_ERROR,
            IllegalStateException("Unsupported Google credential type") to GoogleAuthCodes.NATIVE_ERROR,
            null to GoogleAuthCodes.NATIVE_ERROR,
        )
        // The error's string form is the failure message, naming the case that broke.
        for ((error, code) in cases) assertEquals("$error", code, GoogleAuthErrorMapper.fromThrowable(error).code)
        // A cancellation with no message still sets cancelled.
        assertEquals(true, GoogleAuthErrorMapper.fromThrowable(GetCredentialCancellationException()).cancelled)
    }

    @Test
    fun extractorYieldsATokenOnlyForTheGoogleIdTokenType() {
        val type = GoogleIdTokenExtractor.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        assertEquals("tok", GoogleIdTokenExtractor.extract(type) { " tok " })
        // The value is trimmed, and a value that is blank after trimming gives null.
        assertNull(GoogleIdTokenExtractor.extract(type) { "  " })
        // The parser lambda throws, so passing shows the parser is not called for any other
        // credential type.
        assertNull(GoogleIdTokenExtractor.extract("androidx.credentials.TYPE_PASSWORD_CREDENTIAL") { throw AssertionError("parsed") })
    }
}
