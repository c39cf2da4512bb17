package com.daltabex.app;

import android.content.Context;
import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.OutcomeReceiver;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's Google sign-in service: on SDK 35 androidx.credentials goes through the
 * platform CredentialManager, which Robolectric hands out with no service behind it. This shadow
 * answers from the request, later on the main looper as the service would: for the Google ID option
 * or the Sign in with Google option, a Google ID token credential for the account the host set and
 * the requested server client id (an unsigned JWT-shaped token); no-credential when there is no
 * account; user-cancelled when the host says the user cancels. clearCredentialState succeeds.
 */
@Implements(CredentialManager.class)
public class ShadowCredentialManager {
    /** The Google account (null: none); whether it is on the device (else only Sign in with Google adds it); the user cancels. */
    public static String account;
    public static boolean onDevice = true;
    public static boolean cancels;

    public static void reset() {
        account = null;
        onDevice = true;
        cancels = false;
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        Credential found = null;
        for (CredentialOption option : request.getCredentialOptions()) {
            Bundle data = option.getCredentialRetrievalData();
            if (cancels || account == null) break;
            if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(option.getType())) continue;
            boolean signIn = GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL.equals(
                    data.getString(GoogleIdTokenCredential.BUNDLE_KEY_GOOGLE_ID_TOKEN_SUBTYPE));
            if (!onDevice && !signIn) continue;
            String clientId = signIn ? GetSignInWithGoogleOption.createFrom(data).getServerClientId()
                    : GetGoogleIdOption.createFrom(data).getServerClientId();
            found = new Credential(option.getType(), new GoogleIdTokenCredential.Builder()
                    .setId(account).setIdToken(idToken(clientId, account)).build().getData());
            break;
        }
        GetCredentialResponse response = found == null ? null : new GetCredentialResponse(found);
        answer(executor, () -> {
            if (response != null) callback.onResult(response);
            else if (cancels) callback.onError(new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "The user closed the account chooser."));
            else callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account on this device."));
        });
    }

    @Implementation
    protected void clearCredentialState(ClearCredentialStateRequest request, CancellationSignal signal,
            Executor executor, OutcomeReceiver<Void, ClearCredentialStateException> callback) {
        answer(executor, () -> callback.onResult(null));
    }

    private static void answer(Executor executor, Runnable result) {
        new Handler(Looper.getMainLooper()).post(() -> executor.execute(result));
    }

    /** header.payload. with no signature: aud is the client id, email and sub the account. */
    private static String idToken(String clientId, String email) {
        try {
            long now = System.currentTimeMillis() / 1000;
            JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId)
                    .put("sub", Long.toString(email.hashCode() & 0xffffffffL)).put("email", email)
                    .put("email_verified", true).put("iat", now).put("exp", now + 3600);
            return part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(claims.toString()) + ".";
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String part(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
