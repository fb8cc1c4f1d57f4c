// Stand-in for the Facebook sharing SDK: keeps what it was asked to share; no account is ever signed in.
package com.facebook;

/**
 * Ties share dialogs' results to their callbacks. The stand-in's dialogs answer their callbacks
 * themselves (see ShareDialog), so this holds nothing.
 */
public final class CallbackManager {

    private CallbackManager() {
    }

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
