package tv.accedo.tve.blocks.android.error;

/**
 * An error indicating that a requested item was not found.
 *
 */
public class NotFoundError extends AbstractTVEError {

    private final static int CODE = 1;

    /**
     * Constructs a NotFoundError object without a specific facility
     *
     * @param description a plaintext description of the error
     */
    public NotFoundError(String description) {
        // Facility 0 is not one of the Facility constants, so getErrorCode returns just 1 for
        // errors built this way.
        super(0, description);
    }

    /**
     * Constructs a NotFoundError object for a specific facility
     *
     * @param facility one of the facilities defined in {@link Facility}
     * @param t        the <code>Throwable</code> instance to create the error with
     */
    public NotFoundError(int facility, Throwable t) {
        super(facility, t);
    }

    /**
     * Constructs a NotFoundError object for a specific facility
     *
     * @param facility    one of the facilities defined in {@link Facility}
     * @param description a plaintext description of the error
     * @param t           The underlying throwable
     */
    public NotFoundError(int facility, String description, Throwable t) {
        super(facility, description, t);
    }

    @Override
    public int getErrorCode() {
        // For example, LINEAR_CONTENT_SERVICE (41) gives 41 * 1000 + 1 = 41001.
        return facility * THREE_DIGITS + CODE;
    }

}
