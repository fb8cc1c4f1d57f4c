package tv.accedo.tve.viaccessorca.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.google.inject.Inject;

import ro.meldalio.pm.TELEKOMRO.R;

import roboguice.activity.RoboActivity;

import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.util.ApplicationPreferences;

/**
 * Activity that selects the backend configuration and then starts
 * {@link InitializationActivity}.
 */
public class ConfigChooserActivity extends RoboActivity {
    @Inject
    private ApplicationPreferences applicationPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_config_chooser);

        // hardcoding backend index
        applicationPreferences.setBackendIndex(0);

        startActivity(new Intent(this, InitializationActivity.class));
        // Finishing removes this activity from the back stack, so Back from the next screen does
        // not return here.
        finish();
    }

    /**
     * The field is prefilled with the stored mock householdId. On OK the input is saved before the
     * callback receives it, so the callback can rely on the stored value.
     */
    private void showHouseholdInputDialog(final Callback<String> inputCallback) {
        final EditText editTextInput = new EditText(this);
        editTextInput.setSingleLine();
        editTextInput.setText(applicationPreferences.getMockHouseholdId());

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setMessage("Please input mock householdId");
        builder.setView(editTextInput);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String input = editTextInput.getText().toString();
                applicationPreferences.setMockHouseholdId(input);
                inputCallback.execute(input);
                dialog.dismiss();
            }
        });
        AlertDialog b = builder.show();
        // Together with setCancelable(false), this leaves OK as the only way to close the dialog.
        b.setCanceledOnTouchOutside(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.config_chooser, menu);
        // The menu title is replaced with the configured translation rather than the text from the
        // menu resource.
        MenuItem settings_item = menu.findItem(R.id.action_settings);
        settings_item.setTitle(ConfigurationsManager.getInstance(this).getTranslation(
                R.string.action_settings));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The click is consumed without further action.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
