package tv.accedo.tve.viaccessorca.util;

import android.content.Context;
import android.widget.Toast;

/**
 * The class ToastUtil displays Toast message
 *
 */
public final class ToastUtil {

    /**
     * Keeps the last toast so that a new message replaces it instead of queueing behind it.
     */
    private static Toast toast;

    /**
     * Display message on the screen, cancelling the previously shown one
     *
     * @param context
     *            context of the application
     * @param message
     *            text to be displayed on the screen
     */
    public static void makeText(final Context context, final String message) {
        // A null context or message is ignored and the current toast is left alone.
        if (context != null && message != null) {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
