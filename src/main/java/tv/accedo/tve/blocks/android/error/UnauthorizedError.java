package tv.accedo.tve.blocks.android.error;

/**
 * An error indicating that the user is not authorized to make the request.
 *
 */
public class UnauthorizedError extends AbstractTVEError {

    /**
     * This subclass code is added under the facility in getErrorCode. Values of THREE_DIGITS or
     * more would spill into the facility part.
     */
    private final static int CODE = 4;

    /**
     * Constructs a UnauthorizedError object for a specific facility
     *
     * @param facility    one of the facilities defined in {@link Facility}
     * @param description a plaintext description of the error
     */
    public UnauthorizedError(int facility, String description) {
        super(facility, description);
    }

    /**
     * Constructs a UnauthorizedError object for a specific facility
     *
     * @param facility one of the facilities defined in {@link Facility}
     * @param t        the <code>Throwable</code> instance to create the error with
     */
    public UnauthorizedError(int facility, Throwable t) {
        super(facility, t);
    }

    /**
     * Constructs a UnauthorizedError object for a specific facility
     *
     * @param facility    one of the facilities defined in {@link Facility}
     * @param description a plaintext description of the error
     * @param t           The underlying throwable
     */
    public UnauthorizedError(int facility, String description, Throwable t) {
        super(facility, description, t);
    }

    @Override
    public int getErrorCode() {
        // For example, VOD_MANAGER (51) gives 51 * 1000 + 4 = 51004.
        return facility * THREE_DIGITS + CODE;
    }
}
