// Stand-in for the OSMP player SDK: keeps player state, renders nothing.
package com.telvinex.OSMPPlayer;

/**
 * Extra open options. The app sets none, so this stand-in carries none.
 */
public class VOOSMPOpenParam {

    public VOOSMPOpenParam() {
    }
}
