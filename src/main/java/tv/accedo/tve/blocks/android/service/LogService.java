package tv.accedo.tve.blocks.android.service;

import tv.accedo.tve.blocks.android.error.AbstractTVEError;

/**
 * debug, warn and error return nothing and take no callback. Only getLevel is asynchronous, and it
 * reports the level as a String.
 */
public interface LogService {

    /**
     * Log debug message.
     *
     * @param message
     *            A debug message.
     */
    void debug(String message);

    /**
     * Log warning message.
     *
     * @param message
     *            A warning message.
     */
    void warn(String message);

    /**
     * Log error message.
     *
     * @param message
     *            An error message.
     */
    void error(String message);

    /**
     * Get log level.
     *
     * @param successCallBack
     *            A lookup job.
     * @param errorCallBack
     *            An error representation of the job.
     */
    void getLevel(Callback<String> successCallBack, final Callback<AbstractTVEError> errorCallBack);
}
