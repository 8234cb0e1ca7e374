// Stand-in for Facebook SDK FacebookAuthorizationException: Facebook refused the login.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {

    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
