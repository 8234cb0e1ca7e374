// Stand-in for Google Sign-In (play-services-auth) GoogleSignInAccount: its ID token is an unsigned JWT holding the account's claims.
package com.google.android.gms.auth.api.signin;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class GoogleSignInAccount {

    private final String idToken;

    /**
     * The token's payload has the claims sub (account id), email, name and picture (photo URL).
     */
    GoogleSignInAccount(String id, String email, String displayName, String photoUrl) {
        JSONObject claims = new JSONObject();
        try {
            claims.put("sub", id).put("email", email).put("name", displayName).put("picture", photoUrl);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        idToken = "eyJhbGciOiJub25lIn0." + Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".";
    }

    public String getIdToken() {
        return idToken;
    }
}
