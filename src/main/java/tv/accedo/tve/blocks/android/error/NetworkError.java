package tv.accedo.tve.blocks.android.error;

/**
 * An error that indicates a network problem.
 *
 */
public class NetworkError extends AbstractTVEError {

    /**
     * This subclass code occupies the low three digits of getErrorCode. Keep it below THREE_DIGITS
     * so the facility stays readable from the code.
     */
    private final static int CODE = 2;

    /**
     * Constructs a NetworkError object for a specific facility
     *
     * @param facility    one of the facilities defined in {@link Facility}
     * @param description a plaintext description of the error
     */
    public NetworkError(int facility, String description) {
        super(facility, description);
    }

    /**
     * Constructs a NetworkError object for a specific facility
     *
     * @param facility one of the facilities defined in {@link Facility}
     * @param t        the <code>Throwable</code> instance to create the error with
     */
    public NetworkError(int facility, Throwable t) {
        super(facility, t);
    }

    /**
     * Constructs a NetworkError object for a specific facility
     *
     * @param facility    one of the facilities defined in {@link Facility}
     * @param description a plaintext description of the error
     * @param t           The underlying throwable
     */
    public NetworkError(int facility, String description, Throwable t) {
        super(facility, description, t);
    }

    @Override
    public int getErrorCode() {
        // For example, LINEAR_MANAGER (50) gives 50 * 1000 + 2 = 50002.
        return facility * THREE_DIGITS + CODE;
    }
}
