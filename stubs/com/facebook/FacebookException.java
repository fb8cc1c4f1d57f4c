// Stand-in for the Facebook sharing SDK: keeps what it was asked to share; no account is ever signed in.
package com.facebook;

/**
 * Why a request failed.
 */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
