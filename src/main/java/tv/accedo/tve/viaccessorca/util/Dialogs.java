package tv.accedo.tve.viaccessorca.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;

/**
 * Builds and shows the simple message and question dialogs of the application.
 * <p/>
 * Callers are often asynchronous callbacks of fragments, so a missing or finishing activity
 * shows nothing.
 */
public final class Dialogs {

    private Dialogs() {
    }

    /**
     * Shows a message with a "Close" button.
     *
     * @param activity the activity that owns the dialog
     * @param message the text to show
     */
    public static void showMessageDialog(Activity activity, String message) {
        showMessageDialog(activity, message, null);
    }

    /**
     * Shows a titled message with a "Close" button.
     *
     * @param activity the activity that owns the dialog
     * @param message the text to show
     * @param title the title; none is shown when {@code null}
     */
    public static void showMessageDialog(Activity activity, String message, String title) {
        showMessage(activity, message, title, R.string.close);
    }

    /**
     * Shows a titled message with an "OK" button.
     *
     * @param activity the activity that owns the dialog
     * @param message the text to show
     * @param title the title; none is shown when {@code null}
     */
    public static void showMessageDialogwithOk(Activity activity, String message, String title) {
        showMessage(activity, message, title, R.string.text_ok);
    }

    /**
     * Asks a question with two buttons. The dialog can only be left through a button.
     *
     * @param activity the activity that owns the dialog
     * @param message the question
     * @param positive the text of the confirming button
     * @param negative the text of the refusing button
     * @param callback receives {@code true} for the confirming button, {@code false} for the other
     */
    public static void showQuestionDialog(Activity activity, String message, String positive, String negative,
            Callback<Boolean> callback) {
        showTitledQuestionDialog(activity, message, null, positive, negative, callback);
    }

    /**
     * Asks a titled question with two buttons. The dialog can only be left through a button.
     *
     * @param activity the activity that owns the dialog
     * @param message the question
     * @param title the title; none is shown when {@code null}
     * @param positive the text of the confirming button
     * @param negative the text of the refusing button
     * @param callback receives {@code true} for the confirming button, {@code false} for the other
     */
    public static void showTitledQuestionDialog(Activity activity, String message, String title, String positive,
            String negative, final Callback<Boolean> callback) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.execute(true);
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.execute(false);
                    }
                })
                .show();
    }

    private static void showMessage(Activity activity, String message, String title, int buttonResId) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(activity);
        new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(configurationsManager.getTranslation(buttonResId), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
