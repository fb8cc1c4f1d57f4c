/*
 * Holds two byte counts for recording quota use, one for recorded and one for scheduled content,
 * readable only through getters because no setters exist.
 */
package tv.accedo.tve.viaccessorca.service.model;

import java.io.Serializable;

public class NPVRUsedQuota implements Serializable {

    private static final long serialVersionUID = -8263531780481433405L;

    private long recordedUsedQuotaBytes;
    private long scheduledUsedQuotaBytes;
    public long getRecordedUsedQuotaBytes() {
        return this.recordedUsedQuotaBytes;
    }
    public long getScheduledUsedQuotaBytes() {
        return this.scheduledUsedQuotaBytes;
    }
}
