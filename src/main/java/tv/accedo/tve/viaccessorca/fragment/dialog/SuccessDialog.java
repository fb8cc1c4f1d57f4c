/*
 * Shows a success alert with one message and a translated OK button, built as an AlertDialog
 * inside a DialogFragment. createInstance stores the message. onCreateDialog then inflates
 * dialog_success, centres the text and dismisses the fragment when OK is pressed.
 */
package tv.accedo.tve.viaccessorca.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;

public final class SuccessDialog extends DialogFragment
{
    private String mDialogText;
    public static SuccessDialog createInstance(String text)
    {
        // Only null is rejected; an empty string is accepted and shows an empty message.
        if (text == null)
            throw new IllegalArgumentException("Cannot provide an invalid text.");
        SuccessDialog dialog = new SuccessDialog();
        dialog.setDialogText(text);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.SuccessDialog);
        LayoutInflater inflater = LayoutInflater.from(
                getActivity().getApplicationContext());
        // Inflated without a parent because the builder's setView attaches the view to the dialog.
        View container = inflater.inflate(R.layout.dialog_success, null);
        TextView mainText = (TextView)container.findViewById(R.id.dialog_success_text);
        mainText.setText(mDialogText);
        mainText.setGravity(Gravity.CENTER_HORIZONTAL);
        builder.setView(container)
                .setPositiveButton(ConfigurationsManager.getInstance(getActivity())
                        .getTranslation(R.string.text_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismisses the fragment rather than just the dialog, so the fragment is
                        // removed as well.
                        SuccessDialog.this.dismiss();
                    }
                });

        return builder.create();
    }

    private void setDialogText(String text)
    {
        mDialogText = text;
    }
}
