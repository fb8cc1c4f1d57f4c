/*
 * Handles a click by showing a dark-themed dialog with a single-line field that holds the stored
 * device name. On OK the text is trimmed, and a non-empty result is written to
 * ApplicationPreferences before the callback is told. A callback that reads the preferences
 * therefore already sees the new name. An empty or blank entry, the cancel button or the back key
 * change nothing.
 */
package tv.accedo.tve.viaccessorca.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;

/**
 * Opens the dialog of the settings that renames the device. A non-empty new name is stored and
 * handed to the callback.
 */
public class DeviceNameOnClickListener implements View.OnClickListener {

    private final Activity activity;
    private final ApplicationPreferences preferences;
    private final OnDeviceNameChangedCallback callback;

    public DeviceNameOnClickListener(Activity activity, ApplicationPreferences preferences,
            OnDeviceNameChangedCallback callback) {
        this.activity = activity;
        this.preferences = preferences;
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        final ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(activity);

        final EditText editTextName = new EditText(activity);
        editTextName.setSingleLine();
        editTextName.setText(preferences.getDeviceName());
        // Puts the cursor after the current name, so typing adds to the end instead of inserting
        // at the start.
        editTextName.setSelection(editTextName.getText().length());

        new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK)
                .setTitle(configurationsManager.getTranslation(R.string.text_settings_device_name))
                .setView(editTextName)
                .setCancelable(true)
                .setPositiveButton(configurationsManager.getTranslation(R.string.text_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Because of the trim, a name made only of spaces counts as empty and is
                        // neither stored nor reported.
                        final String name = editTextName.getText().toString().trim();
                        if (!TextUtils.isEmpty(name)) {
                            preferences.setDeviceName(name);
                            callback.onDeviceNameChanged(name);
                        }
                        // Dismissed in every case, also when the name was rejected.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(configurationsManager.getTranslation(R.string.dialog_btn_cancel), null)
                .show();
    }

    /**
     * Told the new name after the user renamed the device.
     */
    public interface OnDeviceNameChangedCallback {
        void onDeviceNameChanged(String name);
    }
}
