// Stand-in for the Facebook sharing SDK: keeps what it was asked to share; no account is ever signed in.
package com.facebook.share;

/**
 * Something that shares content.
 */
public interface Sharer {

    /**
     * Result of a successful share. The stand-in never completes a share, so it makes none.
     */
    final class Result {

        private Result() {
        }
    }
}
