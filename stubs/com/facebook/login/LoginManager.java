// Stand-in for Facebook SDK LoginManager: login is an activity started for REQUEST_CODE; its result intent's extras name the account.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;

public final class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final int REQUEST_CODE = 0xFB00;
    // Login intent extra: the permissions asked for (String ArrayList).
    public static final String EXTRA_PERMISSIONS = "facebook.permissions";
    // Result extras, all Strings: the user id is required for success, name, email and picture (URL) may be absent;
    // an error message turns the result into a FacebookAuthorizationException.
    public static final String EXTRA_USER_ID = "facebook.user_id";
    public static final String EXTRA_NAME = "facebook.name";
    public static final String EXTRA_EMAIL = "facebook.email";
    public static final String EXTRA_PICTURE = "facebook.picture";
    public static final String EXTRA_ERROR = "facebook.error";

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions)), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                deliver(resultCode, data, callback);
            }
        });
    }

    private static void deliver(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (data != null && data.getStringExtra(EXTRA_ERROR) != null) {
            callback.onError(new FacebookAuthorizationException(data.getStringExtra(EXTRA_ERROR)));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (data == null || data.getStringExtra(EXTRA_USER_ID) == null) {
            callback.onError(new FacebookException("The login result holds no user"));
        } else {
            String userId = data.getStringExtra(EXTRA_USER_ID);
            AccessToken token = new AccessToken(mintToken(userId, data), userId);
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token));
        }
    }

    /**
     * The token is an unsigned JWT whose payload has the claims sub, name, email and picture,
     * so that the Firebase Auth stand-in can make the user from it.
     */
    private static String mintToken(String userId, Intent data) {
        JSONObject claims = new JSONObject();
        try {
            claims.put("sub", userId).put("name", data.getStringExtra(EXTRA_NAME))
                    .put("email", data.getStringExtra(EXTRA_EMAIL)).put("picture", data.getStringExtra(EXTRA_PICTURE));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return "eyJhbGciOiJub25lIn0." + Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".";
    }
}
