package tv.accedo.tve.blocks.android.error;

/**
 * An error that could be coming from incorrect service parsing, generated when a service
 * responds with an unknown data type or value.
 *
 */
public class InvalidResponseError extends AbstractTVEError {

    /**
     * This subclass code is added below the facility digits. It must stay under THREE_DIGITS so
     * codes from different facilities cannot collide.
     */
    private final static int CODE = 5;

    /**
     * Constructs a InvalidResponseError object for a specific facility.
     *
     * @param facility    one of the facilities defined in {@link Facility}
     * @param description a plaintext description of the error
     */
    public InvalidResponseError(int facility, String description) {
        super(facility, description);
    }

    /**
     * Constructs a InvalidResponseError object for a specific facility.
     *
     * @param facility one of the facilities defined in {@link Facility}
     * @param t        the <code>Throwable</code> instance to create the error with
     */
    public InvalidResponseError(int facility, Throwable t) {
        super(facility, t);
    }

    /**
     * Constructs a InvalidResponseError object for a specific facility.
     *
     * @param facility    one of the facilities defined in {@link Facility}
     * @param description a plaintext description of the error
     * @param t           The underlying throwable
     */
    public InvalidResponseError(int facility, String description, Throwable t) {
        super(facility, description, t);
    }

    @Override
    public int getErrorCode() {
        // For example, VOD_CONTENT_SERVICE (40) gives 40 * 1000 + 5 = 40005.
        return facility * THREE_DIGITS + CODE;
    }
}
