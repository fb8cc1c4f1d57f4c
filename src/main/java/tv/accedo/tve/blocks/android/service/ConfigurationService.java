package tv.accedo.tve.blocks.android.service;

import java.util.List;
import java.util.Map;

import tv.accedo.tve.blocks.android.error.AbstractTVEError;

/**
 * Every call is asynchronous: nothing is returned, and each result or AbstractTVEError arrives
 * through the matching callback. ServiceHolder serves this interface from its AppGridService.
 */
public interface ConfigurationService {

    /**
     * Get a configuration value by given key.
     *
     * @param key
     *            Unique key assigned to the configuration value.
     * @param successCallBack
     *            A lookup job.
     * @param errorCallBack
     *            An error representation of the job.
     */
    void getConfig(final String key, final Callback<String> successCallBack, final Callback<AbstractTVEError> errorCallBack);

    /**
     * Get all configuration values together with their key.
     *
     * @param successCallBack
     *            A lookup job.
     * @param errorCallBack
     *            An error representation of the job.
     */
    void getAllConfig(final Callback<Map<String, Object>> successCallBack, final Callback<AbstractTVEError> errorCallBack);

    /**
     * Get a set of configuration values by given keys.
     *
     * @param keys
     *            A list of keys.
     * @param successCallBack
     *            A lookup job.
     * @param errorCallBack
     *            An error representation of the job.
     */
    void getConfig(final List<String> keys, final Callback<Map<String, Object>> successCallBack, final Callback<AbstractTVEError> errorCallBack);

    /**
     * Get a set of configuration values by given keys.
     *
     * @param keys
     *            A list of keys.
     * @param values
     *            An array of values.
     * @param successCallBack
     *            A lookup job.
     * @param errorCallBack
     *            An error representation of the job.
     */
    void getConfig(final List<String> keys, final String[] values, final Callback<Map<String, Object>> successCallBack, final Callback<AbstractTVEError> errorCallBack);

    /**
     * Get a configuration value by given key, but return the default value if key is not available.
     *
     * @param key
     *            Unique key associated with the configuration value.
     * @param defaultValue
     *            Value that will be returned if the given key doesn't have associated configuration value.
     * @param successCallBack
     *            A lookup job.
     * @param errorCallBack
     *            An error representation of the job.
     */
    void getConfig(final String key, final String defaultValue, final Callback<String> successCallBack, final Callback<AbstractTVEError> errorCallBack);

}
