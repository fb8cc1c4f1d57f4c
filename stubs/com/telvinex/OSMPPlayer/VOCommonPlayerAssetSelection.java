// Stand-in for the OSMP player SDK: keeps player state, renders nothing.
package com.telvinex.OSMPPlayer;

/**
 * Track listing and selection part of the player. A selection takes effect on commitSelection.
 */
public interface VOCommonPlayerAssetSelection {

    /**
     * Key/value description of one track, e.g. "language" and "description".
     */
    interface VOOSMPAssetProperty {
        int getPropertyCount();

        String getKey(int index);

        Object getValue(int index);
    }

    int getAudioCount();

    /**
     * Returns null for an index outside 0..getAudioCount()-1.
     */
    VOOSMPAssetProperty getAudioProperty(int index);

    VOOSMPType.VO_OSMP_RETURN_CODE selectAudio(int index);

    VOOSMPType.VO_OSMP_RETURN_CODE commitSelection();
}
