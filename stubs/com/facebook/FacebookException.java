// Stand-in for Facebook SDK FacebookException: a Facebook login error.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
