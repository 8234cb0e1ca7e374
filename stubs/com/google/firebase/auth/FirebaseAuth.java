// Stand-in for Firebase Auth FirebaseAuth: signs in with a credential whose token carries the account's claims (see GoogleSignInAccount, LoginManager).
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /**
     * The uid is the first 28 hex digits of SHA-256(provider + ":" + account id).
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // The task is already complete when returned, and the token's payload is read without
        // checking its signature, unlike Firebase Auth, which verifies it on its servers.
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        try {
            JSONObject claims = new JSONObject(new String(Base64.decode(credential.token.split("\\.")[1], Base64.URL_SAFE),
                    StandardCharsets.UTF_8));
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((credential.provider + ":" + claims.getString("sub")).getBytes(StandardCharsets.UTF_8));
            StringBuilder uid = new StringBuilder();
            for (int i = 0; i < 14; i++) {
                uid.append(String.format("%02x", digest[i]));
            }
            String photo = claims.optString("picture", null);
            currentUser = new FirebaseUser(uid.toString(), credential.provider, claims.optString("name", null),
                    claims.optString("email", null), photo != null ? Uri.parse(photo) : null);
            source.setResult(new AuthResult(currentUser));
        } catch (Exception e) {
            source.setException(new FirebaseException("The supplied auth credential is malformed", e));
        }
        return source.getTask();
    }
}
