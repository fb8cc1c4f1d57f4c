/*
 * Shows a promotional message about the program guide and keeps a remaining-display counter in
 * private shared preferences. onCreateDialog inflates a custom layout, fills its text views with
 * texts from ConfigurationsManager, and puts scaled icons in place of token strings in two of
 * them. onStart replaces both button handlers: Close lowers the stored counter by one, and the
 * other button sets it to zero. The static getter and setter take any Context, so the counter can
 * be read or written without an instance.
 */
package tv.accedo.tve.viaccessorca.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import hu.sydator.commons.logging.L;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.util.Tools;

/**
 * EPG promo message Dialog Fragment
 */

public class EpgPromoMessageDialog extends AbstractDialog {
    private AlertDialog alertDialog;
    private Button buttonPositive;
    private Button buttonNegative;

    // Constants
    private static final String PROMO_PREFERENCES = "EpgPromoMessageDialogPreferences";
    /**
     * The counter's preference key. The stored value is the number of displays left, not the
     * number shown so far.
     */
    private static final String KEY_DISPLAY_COUNT = "KEY_DISPLAY_COUNT";

    /**
     * Returns a new dialog each time, with no arguments.
     */
    public static EpgPromoMessageDialog createInstance() {
        return new EpgPromoMessageDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void onStart() {
        super.onStart();

        // Handlers set on the buttons bypass the builder's automatic dismiss, so each handler
        // saves the counter first and then calls dismiss itself.
        buttonPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing stored reads as 5, so the first Close stores 4; if 2 is stored, Close
                // writes 1.
                int remainingDisplayCount = getRemainingDisplayCount(EpgPromoMessageDialog.this.getActivity());
                setDisplayCount(EpgPromoMessageDialog.this.getActivity(), (remainingDisplayCount - 1));

                dismiss();
            }
        });
        buttonNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        buttonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDisplayCount(EpgPromoMessageDialog.this.getActivity(), 0);
                dismiss();
            }
        });

    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);

        // Null listeners here; the working handlers are attached in onStart.
        builder.setPositiveButton(configurationsManager.getTranslation(R.string.close), null);
        builder.setNegativeButton(configurationsManager.getTranslation(R.string.promo_dont_show_it_again), null);
        builder.setCancelable(true);

        View messageView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_epg_promo, null);
        builder.setView(messageView);
        TextView dialogTitle = (TextView) messageView.findViewById(R.id.dialog_title);
        TextView dialogCloudTitle = (TextView) messageView.findViewById(R.id.dialog_cloud_title);
        TextView dialogCloudText = (TextView) messageView.findViewById(R.id.dialog_cloud_text);
        TextView dialogCloudText1 = (TextView) messageView.findViewById(R.id.dialog_cloud_text1);
        TextView dialogTvTitle = (TextView) messageView.findViewById(R.id.dialog_tv_title);
        TextView dialogTvText = (TextView) messageView.findViewById(R.id.dialog_tv_text);
        TextView dialogtext = (TextView) messageView.findViewById(R.id.dialog_text);

        dialogTitle.setText(configurationsManager.getTranslation(R.string.dont_miss_favourite_shows));
        dialogtext.setText(configurationsManager.getTranslation(R.string.epg_new_functionality));

        dialogCloudTitle.setText(configurationsManager.getTranslation(R.string.epg_cloud_title));
        dialogTvTitle.setText(configurationsManager.getTranslation(R.string.epg_tv_title));

        dialogCloudText1.setText(configurationsManager.getTranslation(R.string.epg_cloud_text2));

        String dialogCloudTextToSet = configurationsManager.getTranslation(R.string.epg_cloud_text);
        String dialogTvTextToSet = configurationsManager.getTranslation(R.string.epg_tv_text);

        // Each token in the looked-up text is drawn as the given drawable.
        setMessageWithIcon(dialogCloudText, "{icon}", dialogCloudTextToSet, R.drawable.ic_npvr);
        setMessageWithIcon(dialogTvText, "{icon2}", dialogTvTextToSet, R.drawable.ic_catchup);

        TextView more = (TextView) messageView.findViewById(R.id.dialog_see_more);
        more.setText(Tools.linkify(configurationsManager.getTranslation(R.string.promo_msg_more2)));
        // Without LinkMovementMethod the links made by Tools.linkify would not respond to taps.
        more.setMovementMethod(LinkMovementMethod.getInstance());
        hideTitleBar();

        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);

        return alertDialog;
    }

    /**
     * Get the remaining display count of the Epg promo dialog
     *
     * @param context
     * @return number
     */
    public static int getRemainingDisplayCount(Context context) {
        // Returns 5 when no value has been stored yet.
        return context.getSharedPreferences(PROMO_PREFERENCES, Context.MODE_PRIVATE).getInt(KEY_DISPLAY_COUNT, 5);
    }

    /**
     * Set the remaining display count of the Epg promo dialog
     *
     * @param context
     * @param count
     */
    public static void setDisplayCount(Context context, int count) {
        // Failures are logged rather than thrown. apply writes to disk asynchronously, while later
        // reads from the same preferences already see the new value.
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(PROMO_PREFERENCES, Context.MODE_PRIVATE).edit();
            editor.putInt(KEY_DISPLAY_COUNT, count);
            editor.apply();
        } catch (Exception e) {
            L.e(e);
        }
    }

    private void setMessageWithIcon(TextView textView, String iconToken, String textMessage, int icon) {

        try {
            // If the token is absent, start is -1, setSpan rejects the range, and the catch logs
            // it. The text view then keeps whatever text the layout gave it.
            int start = textMessage.indexOf(iconToken);
            // For example, "{icon}" found at index 10 gives a span from 10 to 16, covering its six
            // characters.
            int end = start + iconToken.length();
            SpannableStringBuilder builder = new SpannableStringBuilder(textMessage);

            Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), icon);
            // The icon is scaled to 30 by 30 pixels whatever the screen density.
            Bitmap mBitmap1 = Bitmap.createScaledBitmap(mBitmap, 30, 30, true);
            ImageSpan imageSpan1 = new ImageSpan(getActivity(), mBitmap1);
            // The span covers the token characters, so the image is drawn in their place.
            builder.setSpan(imageSpan1, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            textView.setText(builder, TextView.BufferType.SPANNABLE);

        } catch (Exception e) {
            L.e(e);
        }

    }
}
