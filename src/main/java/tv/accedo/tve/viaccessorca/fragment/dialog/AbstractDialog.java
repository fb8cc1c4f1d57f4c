package tv.accedo.tve.viaccessorca.fragment.dialog;

import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;

import roboguice.fragment.RoboDialogFragment;

/**
 * Abstract Dialog Fragment Class which other Dialogs extend; skeleton of the Dialog
 */
public abstract class AbstractDialog extends RoboDialogFragment {

    // Dialog Size
    private int mDialogWidth = -1;
    /**
     * Both sizes use -1 to mean "keep the window's own size"; onResume only overrides a dimension
     * that is not -1.
     */
    private int mDialogHeight = -1;

    /**
     * Set Dialog Fragment Width
     * @param width If less than 1, default width will be used.
     */
    protected void setDialogWidth(int width) {
        // Any value below 1 becomes the default marker, so WRAP_CONTENT, MATCH_PARENT and 0 cannot
        // be set through this setter.
        if (width < 1) {
            mDialogWidth = -1;
        } else {
            mDialogWidth = width;
        }
    }

    /**
     * Set Dialog Fragment Height
     * @param height If less than 1, default height will be used.
     */
    protected void setDialogHeight(int height) {
        if (height < 1) {
            mDialogHeight = -1;
        } else {
            mDialogHeight = height;
        }
    }

    /**
     * Hide Default Title Bar Of Dialog
     */
    protected void hideTitleBar() {
        Dialog dialog = getDialog();
        // Does nothing while the fragment has no dialog yet. Android only accepts the feature
        // request before the dialog's content is set.
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Size is applied on every resume, after the window exists, so it overrides the size from
        // the layout.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            if (mDialogWidth != -1) {
                layoutParams.width = mDialogWidth;
            }
            if (mDialogHeight != -1) {
                layoutParams.height = mDialogHeight;
            }
            window.setAttributes(layoutParams);
        }
    }
}
