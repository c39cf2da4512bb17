/*
 * Calls the DaltabexGoogleAuth plugin through AppHarness, with ShadowCredentialManager in place of
 * the credential service, and checks the code each answer carries. The static account, onDevice
 * and cancels fields of the shadow decide what sign-in gives back; with no account set, the call
 * answers no-credential. Tokens are checked by decoding their payload segment and reading the aud
 * and email claims, not by comparing whole strings. Other cases cover a call that overlaps one
 * still running, a blank or placeholder client id, a finishing activity, and clearing credential
 * state.
 */
package com.daltabex.app.auth

import android.content.res.Resources
import com.daltabex.app.AppHarness
import com.daltabex.app.R
import com.daltabex.app.ShadowCredentialManager
import com.daltabex.app.ShadowServiceWorkerController
import com.getcapacitor.JSObject
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class, ShadowCredentialManager::class])
class DaltabexGoogleAuthPluginTest {
    /**
     * One harness per test instance, since JUnit builds a new instance for each test method.
     */
    private val harness = AppHarness()

    /**
     * The !! fails the test when the call gives no immediate answer.
     */
    private fun getIdToken() = harness.call("DaltabexGoogleAuth", "getIdToken")!!

    /**
     * Takes the middle, payload segment of the dot-separated token and decodes it as URL-safe
     * Base64 JSON. A token with fewer than two segments throws here.
     */
    private fun claims(result: JSObject) =
        JSONObject(String(Base64.getUrlDecoder().decode(result.getString("idToken")!!.split(".")[1])))

    @Test
    fun getIdTokenReturnsTheTokenForTheClientIdAndAccount() {
        ShadowCredentialManager.account = "ana@example.org"
        val result = getIdToken()
        assertEquals("success", result.getString("code"))
        // aud must equal the default_web_client_id string resource, which ties the token to the
        // configured client id.
        assertEquals(harness.activity.getString(R.string.default_web_client_id), claims(result).getString("aud"))
        assertEquals("ana@example.org", claims(result).getString("email"))
    }

    @Test
    fun noSavedCredentialFallsBackToSignInWithGoogle() {
        ShadowCredentialManager.account = "ben@example.org"
        // With onDevice false, the same account must still come back, through the fallback the
        // test name gives.
        ShadowCredentialManager.onDevice = false
        assertEquals("ben@example.org", claims(getIdToken()).getString("email"))
    }

    @Test
    fun cancelAndNoAccountAreMapped() {
        // Nothing has been set on the shadow yet, so this first call runs with no account.
        assertEquals("no-credential", getIdToken().getString("code"))
        ShadowCredentialManager.account = "ana@example.org"
        ShadowCredentialManager.cancels = true
        assertEquals("cancelled", getIdToken().getString("code"))
    }

    @Test
    fun aSecondCallWhileOneRunsAnswersInProgress() {
        ShadowCredentialManager.account = "ana@example.org"
        var first: JSObject? = null
        // invoke starts the call and stores its answer in first when it arrives. Checking first
        // only after runDevice shows that the answer waited for device work.
        harness.invoke("DaltabexGoogleAuth", "getIdToken", JSObject()) { first = it }
        // This second call is answered at once while the first is still open.
        assertEquals("in-progress", getIdToken().getString("code"))
        harness.runDevice()
        assertEquals("success", first!!.getString("code"))
    }

    @Test
    fun blankOrPlaceholderClientIdAnswersConfigError() {
        ShadowCredentialManager.account = "ana@example.org"
        val base = harness.activity.resources
        for (value in listOf("", "   ", "YOUR_WEB_CLIENT_ID")) {
            // Swaps the activity's Resources through its mResources field so that only
            // default_web_client_id returns the test value, while other ids read the real
            // resources captured in base. Each pass of the loop replaces the previous swap.
            ReflectionHelpers.setField(harness.activity, "mResources", object : Resources(base.assets, base.displayMetrics, base.configuration) {
                override fun getString(id: Int) = if (id == R.string.default_web_client_id) value else base.getString(id)
            })
            // The value is the failure message, so a failing case names the client id that slipped
            // through.
            assertEquals(value, "config-error", getIdToken().getString("code"))
        }
    }

    @Test
    fun aFinishingActivityAnswersNoActivity() {
        ShadowCredentialManager.account = "ana@example.org"
        // After finish the activity is finishing, and the call must answer without a usable
        // activity.
        harness.activity.finish()
        assertEquals("no-activity", getIdToken().getString("code"))
    }

    @Test
    fun clearCredentialStateSucceeds() {
        assertEquals("success", harness.call("DaltabexGoogleAuth", "clearCredentialState")!!.getString("code"))
    }
}
