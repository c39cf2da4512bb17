/*
 * Exposes Google sign-in to the Capacitor JavaScript layer through Android Credential Manager and
 * returns a Google ID token. getIdToken lets only one sign-in run at a time, guarded by
 * signInInFlight, and keeps the call alive while a main-thread coroutine requests a credential
 * under a timeout. That request tries a Google ID option first and falls back to the Sign in with
 * Google option when no credential is available. Each outcome reaches JavaScript as a resolved
 * object with success and code fields, never a rejection. finishCall clears the shared pendingCall
 * and signInInFlight state, and handleOnDestroy fails any call still pending.
 */
package com.daltabex.app.auth

import android.app.Activity
import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.Credential
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

@CapacitorPlugin(name = "DaltabexGoogleAuth")
class DaltabexGoogleAuthPlugin : Plugin() {

    companion object {
        private const val TAG = "DaltabexGoogleAuth"
        /**
         * The 90-second limit covers the whole request, including the fallback attempt, not each
         * attempt separately.
         */
        const val CREDENTIAL_TIMEOUT_MS = 90_000L
    }

    /**
     * SupervisorJob keeps one failed sign-in or clear coroutine from cancelling the scope for
     * later calls. Main.immediate runs coroutines on the main thread, which the Credential Manager
     * UI needs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val signInInFlight = AtomicBoolean(false)
    /**
     * Holds the kept-alive getIdToken call so handleOnDestroy can still resolve and release it.
     */
    private val pendingCall = AtomicReference<PluginCall?>(null)
    private val activeJob = AtomicReference<Job?>(null)

    /**
     * Created on first use because the plugin context may not be available when the plugin is
     * constructed.
     */
    private val credentialManager: CredentialManager by lazy {
        CredentialManager.create(context)
    }

    /**
     * The running job is cancelled and the pending call resolved with the no-activity failure
     * before the scope itself is cancelled.
     */
    override fun handleOnDestroy() {
        activeJob.getAndSet(null)?.cancel()
        finishPendingAsFailure(GoogleAuthErrorMapper.noActivity())
        scope.cancel()
        super.handleOnDestroy()
    }

    @PluginMethod
    fun getIdToken(call: PluginCall) {
        // A second getIdToken while one is running gets a concurrent-request failure at once and
        // leaves the running sign-in untouched.
        if (!signInInFlight.compareAndSet(false, true)) {
            call.resolve(failure(GoogleAuthErrorMapper.concurrentRequest()))
            return
        }

        // Keep-alive stops the bridge from dropping the call when this method returns, and
        // finishCall releases it later.
        call.setKeepAlive(true)
        pendingCall.set(call)

        val activity = activity
        // These early exits go through finishCall, so signInInFlight is reset and the keep-alive
        // call is released.
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            finishCall(call, failure(GoogleAuthErrorMapper.noActivity()))
            return
        }

        val webClientId = GoogleAuthWebClientId.resolve(context)
        if (webClientId.isNullOrBlank()) {
            finishCall(call, failure(GoogleAuthErrorMapper.configMissingWebClientId()))
            return
        }

        val job = scope.launch {
            try {
                // TimeoutCancellationException must be caught before the general Exception branch.
                // Otherwise a timeout would go through fromThrowable instead of the dedicated
                // timeout code.
                val idToken = withTimeout(CREDENTIAL_TIMEOUT_MS) {
                    requestGoogleIdToken(activity, webClientId)
                }
                Log.i(TAG, "google_auth_success")
                val result = JSObject().apply {
                    put("success", true)
                    put("code", "success")
                    put("idToken", idToken)
                }
                finishCall(call, result)
            } catch (e: TimeoutCancellationException) {
                Log.w(TAG, "google_auth_failed code=timeout")
                finishCall(call, failure(GoogleAuthErrorMapper.timeout()))
            } catch (e: Exception) {
                val mapped = GoogleAuthErrorMapper.fromThrowable(e)
                Log.w(TAG, "google_auth_failed code=${mapped.code}")
                finishCall(call, failure(mapped))
            } finally {
                // The pending reference is cleared only if it still holds this call, so a newer
                // call stored after this one finished is not lost.
                if (pendingCall.get() === call) {
                    pendingCall.compareAndSet(call, null)
                }
                signInInFlight.set(false)
                activeJob.set(null)
            }
        }
        activeJob.set(job)
    }

    @PluginMethod
    fun clearCredentialState(call: PluginCall) {
        // This is not guarded by signInInFlight or kept alive, so it can run alongside a sign-in
        // and resolves directly.
        scope.launch {
            try {
                credentialManager.clearCredentialState(ClearCredentialStateRequest())
                Log.i(TAG, "google_auth_credential_state_cleared")
                call.resolve(JSObject().apply {
                    put("success", true)
                    put("code", "success")
                })
            } catch (e: Exception) {
                val mapped = GoogleAuthErrorMapper.fromThrowable(e)
                Log.w(TAG, "google_auth_clear_failed code=${mapped.code}")
                call.resolve(failure(mapped))
            }
        }
    }

    /**
     * Turning off authorized-account filtering and auto-select offers every Google account on the
     * device and makes the user choose one.
     */
    internal suspend fun requestGoogleIdToken(activity: Activity, webClientId: String): String {
        val googleIdOption = GetGoogleIdOption.Builder()
            .setServerClientId(webClientId)
            .setFilterByAuthorizedAccounts(false)
            .setAutoSelectEnabled(false)
            .build()

        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        return try {
            getCredentialIdToken(activity, request)
        } catch (e: GetCredentialCancellationException) {
            throw e
        } catch (e: NoCredentialException) {
            // No usable Google ID credential: fall back to the explicit Sign in with Google flow
            Log.i(TAG, "google_auth_fallback_sign_in_with_google")
            val signInWithGoogleOption = GetSignInWithGoogleOption.Builder(webClientId).build()
            val fallbackRequest = GetCredentialRequest.Builder()
                .addCredentialOption(signInWithGoogleOption)
                .build()
            // If the fallback also fails, its exception propagates to getIdToken and is mapped
            // there.
            getCredentialIdToken(activity, fallbackRequest)
        }
    }

    private suspend fun getCredentialIdToken(activity: Activity, request: GetCredentialRequest): String {
        // The check runs before each attempt, so an activity that finished during the first
        // attempt is not used for the fallback.
        if (activity.isFinishing || activity.isDestroyed) {
            throw IllegalStateException("Activity unavailable for Google sign-in")
        }
        val result = credentialManager.getCredential(activity, request)
        return extractIdToken(result.credential)
    }

    private fun extractIdToken(credential: Credential): String {
        if (credential is CustomCredential) {
            val idToken = GoogleIdTokenExtractor.extract(credential.type) {
                GoogleIdTokenCredential.createFrom(credential.data).idToken
            }
            // Any non-CustomCredential, and any blank or null token, ends in the same
            // unsupported-type exception.
            if (!idToken.isNullOrBlank()) {
                return idToken
            }
        }
        throw IllegalStateException("Unsupported Google credential type")
    }

    private fun finishPendingAsFailure(mapped: GoogleAuthErrorMapper.MappedError) {
        // getAndSet takes the call exactly once, so a later finishCall for the same call finds
        // pendingCall already null.
        val call = pendingCall.getAndSet(null)
        signInInFlight.set(false)
        if (call != null) {
            try {
                call.resolve(failure(mapped))
                call.release(bridge)
            } catch (_: Exception) {
            }
        }
    }

    private fun finishCall(call: PluginCall, result: JSObject) {
        // compareAndSet leaves pendingCall alone if it now refers to a different call.
        pendingCall.compareAndSet(call, null)
        signInInFlight.set(false)
        // The bridge keeps a kept-alive call until it is released. Errors from resolve are swallowed
        // so they never escape into the coroutine or a lifecycle callback.
        try {
            call.resolve(result)
            call.release(bridge)
        } catch (_: Exception) {
        }
    }

    /**
     * Failure objects have the same shape as success, with success set to false plus the mapped
     * code and message.
     */
    private fun failure(mapped: GoogleAuthErrorMapper.MappedError) = JSObject().apply {
        put("success", false)
        put("code", mapped.code)
        put("message", mapped.message)
    }
}
