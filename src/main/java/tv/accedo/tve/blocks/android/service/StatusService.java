package tv.accedo.tve.blocks.android.service;

import tv.accedo.tve.blocks.android.error.AbstractTVEError;

/**
 * Both calls are asynchronous and deliver a String. ServiceHolder serves this interface from its
 * AppGridService.
 */
public interface StatusService {

    /**
     * Get current status.
     *
     * @param successCallBack
     *            A lookup job.
     * @param errorCallBack
     *            An error representation of the job.
     */
    void getStatus(Callback<String> successCallBack, final Callback<AbstractTVEError> errorCallBack);

    /**
     * Get status message.
     *
     * @param successCallBack
     *            A lookup job.
     * @param errorCallBack
     *            An error representation of the job.
     */
    void getMessage(Callback<String> successCallBack, final Callback<AbstractTVEError> errorCallBack);

}
