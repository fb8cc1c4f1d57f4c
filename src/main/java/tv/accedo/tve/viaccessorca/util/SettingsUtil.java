package tv.accedo.tve.viaccessorca.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.model.AppInfo;

/**
 * Provides utility methods for manipulating the Settings screen's views.
 *
 */
public final class SettingsUtil {

    private static final String TAG = "SettingsUtil";

    /**
     * A {@code PendingIntent} identifier also used for identifying the application restart action.
     *
     * @see android.app.PendingIntent
     */
    private static final int RESTART_INTENT_ID = 2048;

    /**
     * Delay in milliseconds before the restart alarm fires.
     *
     * @see #restartApplication(Context)
     */
    private static final int ALARM_MANAGER_INTERVAL = 100;

    /**
     * Static helpers only; no instances.
     */
    private SettingsUtil() {
    }

    /**
     * Restarts the application.
     * <p/>
     * Schedules the launch intent of the application through the {@code AlarmManager} and exits the current process.
     *
     * @param context the context of the application
     */
    public static void restartApplication(final Context context) {
        final PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            final Intent launchIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent != null) {
                // Brings the launcher activity to the top of an existing task instead of stacking
                // a copy.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_CANCEL_CURRENT drops any earlier restart intent with the same request code,
                // so only this launch intent is scheduled.
                final PendingIntent restartPendingIntent = PendingIntent.getActivity(context, RESTART_INTENT_ID, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // The alarm fires 100 ms from now. RTC does not wake a sleeping device, so the
                // relaunch can wait until it is awake.
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + ALARM_MANAGER_INTERVAL, restartPendingIntent);
                // Ends the process right after scheduling, so the alarm is what brings the app
                // back. If there is no launch intent, nothing is scheduled and the process keeps
                // running.
                System.exit(0);
            }
        } else {
            Log.e(TAG, "Cannot restart application; PackageManager is null");
        }
    }

    /**
     * Sets the current {@code Version} and the available new {@code Version} into their corresponding text views.
     * <p/>
     * To get the application version, the method retrieves the PackageManager and requests the {@code PackageInfo} object.
     * The new version is extracted from the {@code AppInfo} field.
     * The new and the application versions are used to instantiate {@code Version} objects.
     * If the service version is greater than the application, the layout will show new version fields; otherwise the
     * empty new version label is shown and the new version text is cleared.
     *
     * @param view the view that should be populated
     * @param activity the Activity of the application
     * @param appInfo the application info
     */
    public static void setVersionInfo(final View view, final Activity activity, final AppInfo appInfo) {
        String currentAppVersion = null;
        final PackageManager packageManager = activity.getPackageManager();
        if (packageManager != null) {
            try {
                // Flag 0 asks for no extra package data; only versionName is read.
                currentAppVersion = packageManager.getPackageInfo(activity.getPackageName(), 0).versionName;
                final TextView versionTextView = (TextView) view.findViewById(R.id.settings_text_version);
                versionTextView.setText(currentAppVersion);
                final TextView currentVersionTextView = (TextView) view.findViewById(R.id.settings_text_current_version);
                currentVersionTextView.setText(currentAppVersion);
            } catch (final PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Cannot fetch the application's version information.");
            }
        }

        final Version currentVersion = new Version(currentAppVersion);
        // A latest version that is empty or the literal text "null" is treated as absent.
        final String latestVersionNumber = appInfo.getLatestVersionNumber();
        final Version latestVersion =
                !TextUtils.isEmpty(latestVersionNumber) && !"null".equals(latestVersionNumber)
                        ? new Version(latestVersionNumber) : null;

        final TextView newVersionLabelTextView = (TextView) view.findViewById(R.id.settings_label_new_version);
        final TextView newVersionTextView = (TextView) view.findViewById(R.id.settings_text_new_version);
        // An absent latest version makes compareTo return a positive value, so the else branch
        // shows the empty-version label. A latest version that is not dotted digits makes the
        // Version constructor throw before this point.
        if (currentVersion.compareTo(latestVersion) < 0) {
            newVersionLabelTextView.setText(ConfigurationsManager.getInstance(activity).getTranslation(R.string.text_settings_new_version));
            newVersionTextView.setText(latestVersion.getValue());
        } else {
            newVersionLabelTextView.setText(ConfigurationsManager.getInstance(activity).getTranslation(R.string.text_settings_empty_new_version));
            newVersionTextView.setText(null);
        }
    }

    public static void populateContent(final View view, final AppInfo appInfo, final String buildVersion) {

    }

    /**
     * Holds a dotted numeric version and compares versions part by part.
     *
     */
    public static final class Version implements Comparable<Version> {

        private final String mVersion;

        /**
         * Creates a new instance of this class.
         *
         * @param version the value of the version.
         */
        public Version(final String version) {
            if (version == null) {
                Log.e(TAG, "Unable to create a new Version instance using a null string.");
            } else if (!version.matches("[0-9]+(\\.[0-9]+)*")) {
                throw new IllegalArgumentException("Invalid version format");
            }
            mVersion = version;
        }

        /**
         * Returns the value of the version.
         *
         * @return the value of the version; {@code null} if indicated value wasn't provided upon instantiation.
         */
        public String getValue() {
            return mVersion;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int compareTo(final Version that) {
            // Any version ranks above a missing one.
            if (that == null) {
                return 1;
            }

            final String[] thisParts = mVersion.split("\\.");
            final String[] thatParts = that.mVersion.split("\\.");
            // Missing trailing parts count as 0, so "1.2" equals "1.2.0". Parts compare as
            // numbers, so "1.10" is newer than "1.9".
            final int length = Math.max(thisParts.length, thatParts.length);

            for (int i = 0; i < length; i++) {
                // A part larger than the int range makes parseInt throw NumberFormatException.
                final int thisPart = i < thisParts.length ? Integer.parseInt(thisParts[i]) : 0;
                final int thatPart = i < thatParts.length ? Integer.parseInt(thatParts[i]) : 0;

                if (thisPart < thatPart) {
                    return -1;
                }

                if (thisPart > thatPart) {
                    return 1;
                }
            }

            return 0;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(final Object object) {
            return object instanceof Version && (this == object || compareTo((Version) object) == 0);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            // Trailing zero parts are ignored and parts hash as numbers, matching compareTo.
            final String[] parts = mVersion.split("\\.");
            int length = parts.length;
            while (length > 0 && Integer.parseInt(parts[length - 1]) == 0) {
                length--;
            }
            int hash = 0;
            for (int i = 0; i < length; i++) {
                hash = 31 * hash + Integer.parseInt(parts[i]);
            }
            return hash;
        }
    }
}
