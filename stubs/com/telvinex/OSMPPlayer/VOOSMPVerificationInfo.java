// Stand-in for the OSMP player SDK: keeps player state, renders nothing.
package com.telvinex.OSMPPlayer;

/**
 * DRM server verification data handed to setDRMVerificationInfo.
 */
public class VOOSMPVerificationInfo {
    private String verificationString;
    private int dataFlag;

    public VOOSMPVerificationInfo() {
    }

    public void setVerificationString(String verificationString) {
        this.verificationString = verificationString;
    }

    public void setDataFlag(int dataFlag) {
        this.dataFlag = dataFlag;
    }
}
