/*
 * Shows a loading view that cannot be cancelled, with a width and height from dimension resources
 * that AbstractDialog applies to the window in onResume.
 */
package tv.accedo.tve.viaccessorca.fragment.dialog;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;

/**
 * Loading Dialog Fragment
 */
public final class LoadingDialog extends AbstractDialog{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources resources = getResources();
        // These are pixel sizes; a value below 1 leaves the window's default size in place.
        setDialogWidth(resources.getDimensionPixelSize(R.dimen.loading_dialog_width));
        setDialogHeight(resources.getDimensionPixelSize(R.dimen.loading_dialog_height));

        // The back key and outside touches do not close it, so whoever shows it must dismiss it.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_loading, container, false);

        TextView textViewLoading = (TextView) view.findViewById(R.id.text_loading);
        textViewLoading.setText(ConfigurationsManager.getInstance(getActivity()).getTranslation(R.string.text_loading));

        hideTitleBar();
        return view;
    }
}
