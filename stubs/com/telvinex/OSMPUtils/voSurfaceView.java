// Stand-in for the OSMP player SDK's video surface: a plain SurfaceView, nothing is drawn on it.
package com.telvinex.OSMPUtils;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The surface the player is given to show video on.
 */
public class voSurfaceView extends SurfaceView {

    public voSurfaceView(Context context) {
        super(context);
    }
}
