package tv.accedo.tve.viaccessorca.manager.model;

/**
 * Represents the app's informative details - the app's version and its customer support contact details
 * i.e. email and phone number.
 *
 */
public final class AppInfo {

    /**
     * All four fields are set once and never validated, so any of them may be null or empty.
     * Callers must check before display or comparison.
     */
    private final String mLatestVersion;
    private final String mFreeText;
    private final String mEmail;
    private final String mPhone;

    /**
     * Construct an instance of {@link tv.accedo.tve.viaccessorca.manager.model.AppInfo}
     * @param latestVersion The latest version number.
     * @param freeText The string value of app release details.
     * @param email The contact email address.
     * @param phone The contact phone number.
     */
    public AppInfo(String latestVersion, String freeText, String email, String phone) {
        // Values are stored exactly as given. Email, phone and version get no trimming or format
        // check.
        mLatestVersion = latestVersion;
        mFreeText = freeText;
        mEmail = email;
        mPhone = phone;
    }

    /**
     * Get the latest app version number.
     * @return The latest app version.
     */
    public String getLatestVersionNumber() {
        // The version is kept as a string, so any ordering of versions is left to the caller.
        return mLatestVersion;
    }

    /**
     * Get the free text describing the details of the latest app version.
     * @return A String value of the latest release details.
     */
    public String getFreeText() {
        return mFreeText;
    }

    /**
     * Get the contact email address.
     * @return The email address.
     */
    public String getEmail() {
        return mEmail;
    }

    /**
     * Get the contact phone number.
     * @return The contact phone number
     */
    public String getPhoneNumber() {
        return mPhone;
    }
}
