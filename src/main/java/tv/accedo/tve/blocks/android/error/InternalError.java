package tv.accedo.tve.blocks.android.error;

/**
 * An error that could indicate a matter of incorrect data caching, or maybe client workflow that
 * lead to a service being called with incorrect data.
 *
 */
public class InternalError extends AbstractTVEError {

    /**
     * This subclass code goes into the three digits below the facility. It must stay under
     * THREE_DIGITS or it would change the facility part of the code.
     */
    private final static int CODE = 3;

    /**
     * Constructs an InternalError object for a specific facility.
     *
     * @param facility one of the facilities defined in {@link AbstractTVEError.Facility}
     * @param description a plaintext description of the error
     */
    public InternalError(int facility, String description) {
        super(facility, description);
    }

    /**
     * Constructs an InternalError object for a specific facility.
     *
     * @param facility one of the facilities defined in {@link AbstractTVEError.Facility}
     * @param t the <code>Throwable</code> instance to create the error with
     */
    public InternalError(int facility, Throwable t) {
        super(facility, t);
    }

    /**
     * Constructs an InternalError object for a specific facility.
     *
     * @param facility one of the facilities defined in {@link AbstractTVEError.Facility}
     * @param description a plaintext description of the error
     * @param t          The underlying throwable
     */
    public InternalError(int facility, String description, Throwable t) {
        super(facility, description, t);
    }

    @Override
    public int getErrorCode() {
        // For example, CONFIGURATION_SERVICE (11) gives 11 * 1000 + 3 = 11003.
        return facility * THREE_DIGITS + CODE;
    }
}
