package tv.accedo.tve.blocks.android.service;

/**
 * One type serves both outcomes: service calls take a success callback and an AbstractTVEError
 * callback.
 */
public interface Callback<T> {

    /**
     * Execute with the given value.
     *
     * @param value
     *            The result or error to handle.
     */
    public void execute(T value);
}
