// Stand-in for the OSMP player SDK's logger: writes to android.util.Log.
package com.telvinex.OSMPUtils;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * Debug log with printf-style arguments.
 */
public final class voLog {

    private voLog() {
    }

    /**
     * Without arguments the message is logged as it is, so a '%' in it (an encoded url, say) needs
     * no escaping. A message that does not fit its arguments is logged with the arguments after it.
     */
    public static void d(String tag, String format, Object... args) {
        String message = format;
        if (args != null && args.length > 0) {
            try {
                message = String.format(format, args);
            } catch (IllegalFormatException e) {
                message = format + " " + Arrays.toString(args);
            }
        }
        Log.d(tag, message);
    }
}
