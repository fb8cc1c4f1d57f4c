package tv.accedo.tve.blocks.android.service;

/**
 * ServiceHolder serves this interface from its AppGridService.
 */
public interface AnalyticsService {

    /**
     * Start the analytics service.
     */
    void applicationStart();

    /**
     * Stop the analytics service.
     */
    void applicationStop();

}
