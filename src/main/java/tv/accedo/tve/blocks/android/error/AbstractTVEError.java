package tv.accedo.tve.blocks.android.error;

/**
 * An abstract class containing the error reasons.
 *
 */
public abstract class AbstractTVEError extends Exception {

    /**
     * Concrete implementations can call passing in one of the {@link Facility} constants here
     */
    protected final int facility;

    public AbstractTVEError(int facility, String message) {
        super(message);
        this.facility = facility;
    }

    public AbstractTVEError(int facility, Throwable t) {
        super(t);
        this.facility = facility;
    }

    public AbstractTVEError(int facility, String message, Throwable t) {
        super(message, t);
        this.facility = facility;
    }

    /**
     * Will return the facility from where this Error comes from.
     * @return the facility from where this Error comes from
     */
    public int getFacility() {
        return facility;
    }

    /**
     * Returns the error code, combining the facility with a code unique to each sub-class.
     */
    public abstract int getErrorCode();

    /**
     * Shifts the facility up by three decimal digits so a subclass code fits below it; for
     * example, facility 41 with code 5 gives 41 * 1000 + 5 = 41005. Subclass codes must stay below
     * 1000.
     */
    protected final static int THREE_DIGITS = 1000;

    /**
     * This class only holds constants, and the private constructor prevents instantiation. Every
     * value is two digits, so combined error codes come out as five digits.
     */
    public static final class Facility {
        private Facility() {
        }

        public static final int VOD_CONTENT_SERVICE = 40;
        public static final int LINEAR_CONTENT_SERVICE = 41;

        public static final int CONFIGURATION_SERVICE = 11;
        public static final int USER_SETTINGS_SERVICE = 12;
        public static final int ANALYTICS_SERVICE = 13;
        public static final int STATUS_SERVICE = 14;
        public static final int RESOURCE_SERVICE = 15;
        public static final int LOG_SERVICE = 16;
        public static final int ADS_SERVICE = 21;
        public static final int INTERACTION_SERVICE = 20;

        // Manager related facilities.
        public static final int VOD_MANAGER = 51;
        public static final int LINEAR_MANAGER = 50;

        public static final int UNKNOWN = 90;
    }

}
