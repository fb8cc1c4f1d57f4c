// Stand-in for the Google Cast SDK (needs a Cast device and Play services, which this host lacks).
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

/**
 * Implemented by the app and named in its manifest meta-data; CastContext asks it for the options.
 */
public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    /**
     * Session providers besides the Cast one; null or empty for none.
     */
    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
