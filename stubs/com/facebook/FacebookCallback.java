// Stand-in for the Facebook sharing SDK: keeps what it was asked to share; no account is ever signed in.
package com.facebook;

/**
 * Result of a request: exactly one of the three is called.
 */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
