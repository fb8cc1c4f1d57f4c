package tv.accedo.tve.blocks.android.service;

import java.util.Map;

import tv.accedo.tve.blocks.android.error.AbstractTVEError;

/**
 * getResource delivers raw bytes. getAllResources delivers a Map with Object values, which callers
 * must cast. Both answer only through callbacks.
 */
public interface ResourceService {

    /**
     * Lookup all resources.
     *
     * @param successCallBack
     *            Pointer to a set of resources.
     * @param errorCallBack
     *            An error representation of the job.
     */
    void getAllResources(final Callback<Map<String, Object>> successCallBack, final Callback<AbstractTVEError> errorCallBack);

    /**
     * Get a resource by given id.
     *
     * @param id
     *            Unique id of a resource.
     * @param successCallBack
     *            Pointer to a resource.
     * @param errorCallBack
     *            An error representation of the job.
     */
    void getResource(final String id, final Callback<byte[]> successCallBack, final Callback<AbstractTVEError> errorCallBack);

}
