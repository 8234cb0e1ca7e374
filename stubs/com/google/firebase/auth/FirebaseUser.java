// Stand-in for Firebase Auth FirebaseUser: a user made from a provider account; the same account always gets the same uid.
package com.google.firebase.auth;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

public final class FirebaseUser {

    private final String uid;
    private final String providerId;
    private final String displayName;
    private final String email;
    private final Uri photoUrl;

    FirebaseUser(String uid, String providerId, String displayName, String email, Uri photoUrl) {
        this.uid = uid;
        this.providerId = providerId;
        this.displayName = displayName;
        this.email = email;
        this.photoUrl = photoUrl;
    }

    public String getUid() {
        return uid;
    }

    /**
     * The sign-in provider, "google.com" or "facebook.com".
     */
    public String getProviderId() {
        return providerId;
    }

    public List<String> getProviders() {
        return Collections.singletonList(providerId);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    /**
     * Google and Facebook sign-ins bring no phone number.
     */
    public String getPhoneNumber() {
        return null;
    }
}
