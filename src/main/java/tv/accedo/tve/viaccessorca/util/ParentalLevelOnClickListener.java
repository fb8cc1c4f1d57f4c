/*
 * Click handler for changing the parental rating level: it first asks for the PIN through
 * checkParentaAccessSettings with the user's current level. Only after the PIN passes does it show
 * a list of the translated level descriptions. The chosen description is turned back into its
 * level and handed to ParentalLevelChangedCallback; saving the level is left to that callback.
 */
package tv.accedo.tve.viaccessorca.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;

public class ParentalLevelOnClickListener implements View.OnClickListener{

    private ParentalLevelChangedCallback callback;
    /**
     * Must be a FragmentActivity, because onClick casts it to one to show the PIN dialog.
     */
    private Context context;

    public ParentalLevelOnClickListener(Context context, ParentalLevelChangedCallback callback){
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onClick(final View view) {
        ParentalControllUtil.checkParentaAccessSettings((FragmentActivity) context, UserManager.getInstance(context).getParentalRatingLevel(),
                new Callback<Boolean>() {
                    @Override
                    public void execute(Boolean param) {
                        // A false result, from a null PIN, leaves the level unchanged and shows
                        // nothing.
                        if (param)
                            doChangeParentalRatingLevel(view);
                    }
                });
    }

    private void doChangeParentalRatingLevel(View view) {
        // The title text is white so that it reads against the dark Holo theme.
        AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
        final ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);
        // The same array backs the adapter and the lookup below, so list positions and
        // descriptions always match.
        final String parentalRatingsDesc[] = ParentalControllUtil.getParentalLevelDescriptions(configurationsManager);

        TextView title = new TextView(context);
        title.setText(configurationsManager.getTranslation(R.string.parental_rating_set));
        title.setPadding(40, 30, 20, 30);
        title.setTextSize(20F);
        title.setTextColor(Color.WHITE);
        title.setTypeface(null, Typeface.BOLD);
        builder.setCancelable(true)
                .setAdapter(new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_list_item_activated_1, parentalRatingsDesc), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the array shown in the list, e.g. position 2 gives the
                        // level-12 description, which maps back to 12.
                        Integer parentalLevel = ParentalControllUtil.getParentalRatingLevelForDesc(parentalRatingsDesc[which], configurationsManager);
                        // The callback runs before the dialog is dismissed and receives the level,
                        // not the description.
                        callback.onParentalLevelChangedCallback(parentalLevel);
                        dialog.dismiss();             // disposing the Dialog.
                    }
                })
                .setCustomTitle(title)
                .show();

    }

    /**
     * Implemented by the caller to apply the newly chosen level.
     */
    public interface ParentalLevelChangedCallback {
        public void onParentalLevelChangedCallback(Integer parentalLevel);
    }
}
