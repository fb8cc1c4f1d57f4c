// Stand-in for the Google Cast SDK (needs a Cast device and Play services, which this host lacks).
package com.google.android.gms.cast.framework;

/**
 * A kind of session besides the Cast one. The app adds none, so this stand-in gives it no members.
 */
public abstract class SessionProvider {

    protected SessionProvider() {
    }
}
