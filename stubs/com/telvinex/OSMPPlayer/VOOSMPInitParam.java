// Stand-in for the OSMP player SDK: keeps player state, renders nothing.
package com.telvinex.OSMPPlayer;

import android.content.Context;

/**
 * What init needs: the app context and where the native libraries live (unused here, as this
 * stand-in loads none).
 */
public class VOOSMPInitParam {
    private Context context;
    private String libraryPath;

    public VOOSMPInitParam() {
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setLibraryPath(String libraryPath) {
        this.libraryPath = libraryPath;
    }
}
