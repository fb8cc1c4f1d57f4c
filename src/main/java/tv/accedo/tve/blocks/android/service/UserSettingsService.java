package tv.accedo.tve.blocks.android.service;

import java.util.List;
import java.util.Map;

import tv.accedo.tve.blocks.android.error.AbstractTVEError;

/**
 * Two parallel families, plain and shared settings, each with single-key, multi-key, get-all and
 * set-all calls. ServiceHolder serves this interface from its AppGridService.
 */
public interface UserSettingsService {

    /**
     * Synchronous, unlike every other call here. The parameter is named userId.
     */
    void setUserUuid(String userId);

    /**
     * Synchronous; returns directly instead of through a callback.
     */
    String getUserUuid();

    /**
     * Get a value by given key in particular session.
     *
     * @param key
     *            Key of an object.
     * @param successCallBack
     *            A lookup job.
     * @param errorCallBack
     *            An error representation of the job.
     */
    void getSetting(String key, Callback<String> successCallBack, final Callback<AbstractTVEError> errorCallBack);

    /**
     * Set a value by given key in particular session.
     *
     * @param key
     *            Key of an object.
     * @param value
     *            Search by given value.
     * @param successCallBack
     *            A lookup job.
     * @param errorCallBack
     *            An error representation of the job.
     */
    void setSetting(String key, String value, Callback<String> successCallBack, final Callback<AbstractTVEError> errorCallBack);

    /**
     * Get all values in particular session.
     *
     * @param successCallBack
     *            Pointer to a set of objects.
     * @param errorCallBack
     *            An error representation of the job.
     */
    void getAllSettings(final Callback<Map<String, String>> successCallBack, final Callback<AbstractTVEError> errorCallBack);

    /**
     * Set all values in particular session for a user.
     *
     * @param map
     *            Set given value of a user.
     * @param successCallBack
     *            A lookup job.
     * @param errorCallBack
     *            An error representation of the job.
     */
    void setAllSettings(final Map<String, String> map, final Callback<String> successCallBack, final Callback<AbstractTVEError> errorCallBack);

    /**
     * Get a set of values by given unique list of keys in particular session.
     *
     * @param keys
     *            Unique set of object keys.
     * @param successCallBack
     *            Pointer to a set of objects.
     * @param errorCallBack
     *            An error representation of the job.
     */
    void getSettings(final List<String> keys, final Callback<Map<String, String>> successCallBack, final Callback<AbstractTVEError> errorCallBack);

    /**
     * Get a mapping of key/value for a given set of keys in particular session.
     *
     * @param successCallBack
     *            Pointer to key/value mapping.
     * @param keys
     *            Keys of an object.
     * @param defaults
     *            Search by given value.
     */
    void getSettings(final List<String> keys, final Map<String, String> defaults, final Callback<Map<String, String>> successCallBack);

    /**
     * Get a value by given key in particular session.
     *
     * @param key
     *            Key of an object.
     * @param defValue
     *            Search by given value.
     * @param successCallBack
     *            A lookup job.
     */
    void getSetting(String key, String defValue, final Callback<String> successCallBack);

    /**
     * Get a shared value by given shared key in particular session.
     *
     * @param key
     *            Key of an object.
     * @param successCallBack
     *            A lookup job.
     * @param errorCallBack
     *            An error representation of the job.
     */
    void getSharedSetting(String key, final Callback<String> successCallBack, final Callback<AbstractTVEError> errorCallBack);

    /**
     * Set a shared value by given key in particular session.
     *
     * @param key
     *            Key of an object.
     * @param value
     *            Search by given value.
     * @param successCallBack
     *            A lookup job.
     * @param errorCallBack
     *            An error representation of the job.
     */
    void setSharedSetting(String key, String value, final Callback<String> successCallBack, final Callback<AbstractTVEError> errorCallBack);

    /**
     * Get all shared values in particular session.
     *
     * @param successCallBack
     *            Pointer to a set of objects.
     * @param errorCallBack
     *            An error representation of the job.
     */
    void getAllSharedSettings(final Callback<Map<String, String>> successCallBack, final Callback<AbstractTVEError> errorCallBack);

    /**
     * Set all shared values in particular session for a user.
     *
     * @param map
     *            Set given value of a user.
     * @param successCallBack
     *            A lookup job.
     * @param errorCallBack
     *            An error representation of the job.
     */
    void setAllSharedSettings(final Map<String, String> map, final Callback<String> successCallBack, final Callback<AbstractTVEError> errorCallBack);

    /**
     * Get a set of shared values by given unique list of keys in particular session.
     *
     * @param keys
     *            Unique set of object keys.
     * @param successCallBack
     *            Pointer to a set of objects.
     * @param errorCallBack
     *            An error representation of the job.
     */
    void getSharedSettings(final List<String> keys, final Callback<Map<String, String>> successCallBack, final Callback<AbstractTVEError> errorCallBack);

    /**
     * Get a mapping of shared key/value for a given set of keys in particular session.
     *
     * @param keys
     *            Keys of an object.
     * @param defaults
     *            Search by given value.
     * @param successCallBack
     *            Pointer to key/value mapping.
     */
    void getSharedSettings(final List<String> keys, final Map<String, String> defaults, final Callback<Map<String, String>> successCallBack);

    /**
     * Get a shared value by given key in particular session.
     *
     * @param key
     *            Key of an object.
     * @param defValue
     *            Search by given value.
     * @param successCallBack
     *            A lookup job.
     */
    void getSharedSetting(String key, String defValue, final Callback<String> successCallBack);

}
