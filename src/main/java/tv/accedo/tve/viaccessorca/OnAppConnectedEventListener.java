package tv.accedo.tve.viaccessorca;

/**
 * Told by {@link CastSessionManager} when the receiver application on the Cast device starts or
 * stops. Registered through {@link CastSessionManager#registerOnAppConnectedEventListener}.
 */
public interface OnAppConnectedEventListener {

    /**
     * The receiver application is running and the Cast device fields are filled.
     */
    void onAppConnectedEvent();

    /**
     * The receiver application has stopped and the Cast device fields are cleared.
     */
    void onAppDisconnectedEvent();
}
