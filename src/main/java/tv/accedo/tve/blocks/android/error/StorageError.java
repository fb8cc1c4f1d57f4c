package tv.accedo.tve.blocks.android.error;

/**
 * An error class for presenting a storage problem, e.g. when data can not be persisted.
 *
 */
public class StorageError extends AbstractTVEError {

    /**
     * This subclass code is placed in the low three digits of getErrorCode. It must remain under
     * THREE_DIGITS to leave the facility digits intact.
     */
    private final static int CODE = 6;

    /**
     * Constructs a StorageError object for a specific facility
     *
     * @param facility    one of the facilities defined in {@link AbstractTVEError.Facility}
     * @param description a plaintext description of the error
     */
    public StorageError(int facility, String description) {
        super(facility, description);
    }

    /**
     * Constructs a StorageError object for a specific facility
     *
     * @param facility one of the facilities defined in {@link AbstractTVEError.Facility}
     * @param t        the <code>Throwable</code> instance to create the error with
     */
    public StorageError(int facility, Throwable t) {
        super(facility, t);
    }

    /**
     * Constructs a StorageError object for a specific facility
     *
     * @param facility    one of the facilities defined in {@link AbstractTVEError.Facility}
     * @param description a plaintext description of the error
     * @param t           The underlying throwable
     */
    public StorageError(int facility, String description, Throwable t) {
        super(facility, description, t);
    }

    @Override
    public int getErrorCode() {
        // For example, USER_SETTINGS_SERVICE (12) gives 12 * 1000 + 6 = 12006.
        return facility * THREE_DIGITS + CODE;
    }
}
