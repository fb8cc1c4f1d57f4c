package tv.accedo.tve.viaccessorca.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;

import org.apache.commons.lang.StringUtils;

import java.util.Locale;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;

/**
 * Opens the language picker of the settings. Choosing another language stores it and restarts
 * the application, because language packs, texts and requests are built with the language at
 * start-up.
 */
public class LanguageOnClickListener implements View.OnClickListener {

    /**
     * The languages the middleware and the language packs are provided in.
     */
    private static final Locale[] LANGUAGES = {new Locale("ro"), new Locale("en")};

    private final Activity activity;
    private final ApplicationPreferences preferences;

    public LanguageOnClickListener(Activity activity, ApplicationPreferences preferences) {
        this.activity = activity;
        this.preferences = preferences;
    }

    @Override
    public void onClick(View view) {
        final ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(activity);
        final String current = preferences.getLocale().getLanguage();

        // Each language is named in its own language, e.g. "Română" and "English".
        final String[] names = new String[LANGUAGES.length];
        int checked = -1;
        for (int i = 0; i < LANGUAGES.length; i++) {
            names[i] = StringUtils.capitalize(LANGUAGES[i].getDisplayLanguage(LANGUAGES[i]));
            if (LANGUAGES[i].getLanguage().equals(current)) {
                checked = i;
            }
        }

        new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK)
                .setTitle(configurationsManager.getTranslation(R.string.text_settings_language))
                .setCancelable(true)
                .setSingleChoiceItems(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, names),
                        checked, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (!LANGUAGES[which].getLanguage().equals(current)) {
                                    preferences.setLocale(LANGUAGES[which]);
                                    SettingsUtil.restartApplication(activity);
                                }
                            }
                        })
                .show();
    }
}
