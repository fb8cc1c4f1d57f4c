package hu.sydator.commons.tools;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Helpers around Android components.
 */
public final class ComponentTools {

    private ComponentTools() {
    }

    /**
     * Unwraps ContextWrappers (e.g. a view's themed context) until an Activity is found.
     *
     * @return the Activity behind the context, or null if there is none
     */
    public static Activity getActivityFromContext(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
