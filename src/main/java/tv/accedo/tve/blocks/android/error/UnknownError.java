package tv.accedo.tve.blocks.android.error;

/**
 * A generic error for cases that are not handled otherwise.
 *
 */
public class UnknownError extends AbstractTVEError {

    /**
     * This is the only three-digit subclass code. It is still below THREE_DIGITS, so it does not
     * reach the facility digits.
     */
    private final static int CODE = 911;

    /**
     * Constructs an UnknownError object for a specific facility.
     *
     * @param facility one of the facilities defined in {@link Facility}
     * @param description a plaintext description of the error
     */
    public UnknownError(int facility, String description) {
        super(facility, description);
    }

    /**
     * Constructs an UnknownError object for a specific facility.
     *
     * @param facility one of the facilities defined in {@link Facility}
     * @param t the <code>Throwable</code> instance to create the error with
     */
    public UnknownError(int facility, Throwable t) {
        super(facility, t);
    }

    /**
     * Constructs an UnknownError object for a specific facility.
     *
     * @param facility one of the facilities defined in {@link Facility}
     * @param description a plaintext description of the error
     * @param t          The underlying throwable
     */
    public UnknownError(int facility, String description, Throwable t) {
        super(facility, description, t);
    }

    @Override
    public int getErrorCode() {
        // For example, Facility.UNKNOWN (90) gives 90 * 1000 + 911 = 90911.
        return facility * THREE_DIGITS + CODE;
    }
}
